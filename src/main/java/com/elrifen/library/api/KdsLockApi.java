/*
 * Builds JSON request bodies for a lock device service and posts each one with PostRequest to a
 * path resolved by resolveUrl. Every method puts the userId argument under "did" and the device id
 * under "deviceid", runs the body through wrapRequest, and hands the response to an
 * endpoint-specific observer that relays it to the caller's ApiCallback. A JSONException while
 * building is swallowed, so the request is still sent with whatever fields were added before it.
 * getInstance keeps one lazily created client, whose base URL ServerConfigCallback sets from the
 * device server.
 */
package com.elrifen.library.api;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.business.model.KdsLockKey;
import com.elrifen.library.business.model.KdsLockRecord;
import com.elrifen.library.net.ApiCallback;
import com.elrifen.library.net.BaseApiClient;
import com.elrifen.library.core.net.model.ResponseBean;
import com.elrifen.library.core.net.okgo.request.PostRequest;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KdsLockApi extends BaseApiClient
{
	/**
	 * Static, so setBaseUrl on any instance changes what every instance returns; the synchronized
	 * accessors lock the instance, not the class.
	 */
	public static String baseUrl;
	public static KdsLockApi api;

	@Override
	public synchronized String getBaseUrl()
	{
		return baseUrl;
	}

	public synchronized void setBaseUrl(String url)
	{
		baseUrl = url;
	}

	public static synchronized KdsLockApi getInstance()
	{
		// Creation happens under the class lock, so concurrent first calls still share one
		// instance.
		if (api == null)
		{
			api = new KdsLockApi();
		}
		return api;
	}

	//获取智能锁基本信息
	public void fetchBaseInfo(JSONObject json, ApiCallback<List<KdsLockBean>> callback)
	{
		String url = resolveUrl("/v3/dev/baseinfo");
		PostRequest<ResponseBean<List<KdsLockBean>>> querier = new PostRequest<>(url);
		// Unlike the other requests here, this one is not tagged with the client.
		querier.upJson(wrapRequest(json)).execute(new BaseInfoObserver(callback));
	}

	public void fetchLogs(String userId, String deviceId, int limit, int page, ApiCallback<JsonObject> callback)
	{
		// limit and page go into the body exactly as given, with no range check.
		JSONObject root = new JSONObject();
		try
		{
			root.put("did", userId);
			root.put("deviceid", deviceId);
			root.put("limit", limit);
			root.put("page", page);
		}
		catch (JSONException ignored)
		{
		}
		String url = resolveUrl("/v1/dev/showlog");
		PostRequest<ResponseBean<JsonObject>> querier = new PostRequest<>(url);
		querier.tag(this).upJson(wrapRequest(root)).execute(new ShowLogObserver(callback));
	}

	public synchronized void postInfo(String userId, String deviceId, Map<String, Object> props, ApiCallback<JsonObject> callback)
	{
		JSONObject body = new JSONObject();
		try
		{
			body.put("did", userId);
			body.put("deviceid", deviceId);

			// Props are copied after did and deviceid, so a props key named "did" or "deviceid"
			// overwrites those values, because org.json put replaces an existing key; props must
			// be non-null.
			Iterator iterator = props.keySet().iterator();

			while (iterator.hasNext())
			{
				String key = (String)iterator.next();
				Object value = props.get(key);
				body.put(key, value);
			}
		}
		catch (JSONException ignored)
		{

		}
		String url = resolveUrl("/v3/dev/postinfo");
		PostRequest<ResponseBean<JsonObject>> poster = new PostRequest<>(url);
		poster.tag(this).upJson(wrapRequest(body)).execute(new PostInfoObserver(callback));
	}

	public synchronized void postKeys(String userId, String did, List<KdsLockKey> adds, List<KdsLockKey> dels, ApiCallback<JsonObject> callback)
	{
		JSONObject root = new JSONObject();
		KdsLockKey key;
		try
		{
			root.put("did", userId);
			root.put("deviceid", did);
			// A null list leaves out the "add" member, while an empty list sends an empty array.
			if (adds != null)
			{
				JSONArray addJson = new JSONArray();
				Iterator addIterator = adds.iterator();

				while (addIterator.hasNext())
				{
					key = (KdsLockKey)addIterator.next();
					JSONObject keyjson = new JSONObject();
					keyjson.put("index", key.getIndex());
					keyjson.put("type", key.getType());
					keyjson.put("value", key.getValue());
					keyjson.put("scheduleid", key.getScheduleID());
					keyjson.put("scheduletype", key.getScheduleType());
					// getWeekdays must return a non-null array, because the JSONException handler
					// does not catch a NullPointerException; for example {1,3,5} becomes
					// "week":[1,3,5].
					JSONArray jsonday = new JSONArray();
					int[] weekdays;
					int weekday = (weekdays = key.getWeekdays()).length;

					for (int i = 0; i < weekday; i++)
					{
						int day = weekdays[i];
						jsonday.put(day);
					}
					keyjson.put("week", jsonday);
					keyjson.put("start", key.getStart());
					keyjson.put("end", key.getEnd());
					addJson.put(keyjson);
				}
				root.put("add", addJson);
			}
			// Deleted keys carry only index, type and value, with no schedule or time fields.
			if (dels != null)
			{
				JSONArray delJson = new JSONArray();
				Iterator delIterator = dels.iterator();
				while (delIterator.hasNext())
				{
					key = (KdsLockKey)delIterator.next();
					JSONObject delKeyJson = new JSONObject();
					delKeyJson.put("index", key.getIndex());
					delKeyJson.put("type", key.getType());
					delKeyJson.put("value", key.getValue());
					delJson.put(delKeyJson);
				}
				root.put("del", delJson);
			}
		}
		catch (JSONException ignored)
		{
		}
		String uri = resolveUrl("/v1/dev/postkeys");
		PostRequest<ResponseBean<JsonObject>> poster = new PostRequest<>(uri);
		poster.tag(this).upJson(wrapRequest(root)).execute(new PostKeysObserver(callback));
	}

	public void postKeySchedule(String userId, String did, List<KdsLockKey> lists, ApiCallback<JsonObject> callback)
	{
		JSONObject root = new JSONObject();
		try
		{
			root.put("did", userId);
			root.put("deviceid", did);
			JSONArray addJson = new JSONArray();
			KdsLockKey key;
			JSONObject keyJson;
			// lists must be non-null; null elements are skipped, and the array is sent under
			// "devs".
			for (Iterator iterator = lists.iterator(); iterator.hasNext(); )
			{
				key = (KdsLockKey)iterator.next();
				if (key == null)
				{
					continue;
				}
				keyJson = new JSONObject();
				keyJson.put("index", key.getIndex());
				keyJson.put("type", key.getType());
				keyJson.put("value", key.getValue());
				keyJson.put("scheduleid", key.getScheduleID());
				keyJson.put("scheduletype", key.getScheduleType());
				JSONArray jsonday = new JSONArray();
				int[] weekdays;
				int weekday = (weekdays = key.getWeekdays()).length;
				for (int i = 0; i < weekday; i++)
				{
					int day = weekdays[i];
					jsonday.put(day);
				}
				keyJson.put("week", jsonday);
				keyJson.put("start", key.getStart());
				keyJson.put("end", key.getEnd());
				addJson.put(keyJson);
			}
			root.put("devs", addJson);
		}
		catch (JSONException ignored)
		{

		}
		String url = resolveUrl("/v1/dev/keyschedule");
		PostRequest<ResponseBean<JsonObject>> poster = new PostRequest<>(url);
		poster.tag(this).upJson(wrapRequest(root)).execute(new KeyScheduleObserver(callback));
	}

	public <RECORD extends KdsLockRecord> void postLogs(String userId, String deviceID, List<RECORD> list, ApiCallback<JsonObject> callback)
	{
		JSONObject root = new JSONObject();
		try
		{
			JSONArray arr = new JSONArray();
			Iterator record = list.iterator();
			while (record.hasNext())
			{
				RECORD r = (RECORD)record.next();
				JSONObject logJson = new JSONObject();
				// lockevent is written only for a positive event ID, so an ID of 0 or below leaves
				// it out.
				if (r.getEventID() > 0L)
				{
					logJson.put("lockevent", r.getEventID());
				}
				logJson.put("time", r.getTime());
				logJson.put("name", r.getName());
				logJson.put("type", r.getType());
				logJson.put("index", r.getIndex());
				// getType2 and getIndex2 go out under the names type1 and index1.
				logJson.put("type1", r.getType2());
				logJson.put("index1", r.getIndex2());
				arr.put(logJson);
			}
			// did and deviceid are put after the logs, so a JSONException while building a record
			// also leaves them out of the body.
			root.put("did", userId);
			root.put("deviceid", deviceID);
			root.put("logs", arr);
		}
		catch (JSONException ignored)
		{

		}
		String url = resolveUrl("/v1/dev/postlog");
		PostRequest<ResponseBean<JsonObject>> poster = new PostRequest<>(url);
		poster.tag(this).upJson(wrapRequest(root)).execute(new PostLogObserver(callback));
	}
}
