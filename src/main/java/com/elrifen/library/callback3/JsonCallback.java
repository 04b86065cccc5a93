/*
 * Parses a response body into T with Gson, taking the target type from the type argument a
 * subclass gives JsonCallback, and closes the response whether parsing succeeds or fails.
 */
package com.elrifen.library.callback3;

import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class JsonCallback<T> extends AbstractCallback<T> {

    @Override
    // 将网络返回结果直接转换成ResponseBean
    public T convertResponse(Response response) {
        Type genType = getClass().getGenericSuperclass();
        // Works when the subclass extends JsonCallback with a concrete argument, e.g. class X
        // extends JsonCallback<ResponseBean<User>>; a plain argument such as String fails the next
        // check.
        Type type = ((ParameterizedType) genType).getActualTypeArguments()[0];
        type.toString();
        if (!(type instanceof ParameterizedType))
            throw new IllegalStateException("没有填写泛型参数");

        Type rawType = ((ParameterizedType) type).getRawType();
        Type typeArgument = ((ParameterizedType) type).getActualTypeArguments()[0];
        ResponseBody body = response.body();
        if (body == null) return null;

        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(body.charStream());
        // Only ResponseBean types or types whose first argument is Object are parsed:
        // ResponseBean<User> and List<Object> pass, while List<User> is rejected.
        if (typeArgument == Object.class || rawType == ResponseBean.class) {
            try {
                return gson.fromJson(jsonReader, type);
            } finally {
                response.close();
            }
        } else {
            response.close();
            throw new IllegalStateException("基类错误无法解析!");
        }
    }
}
