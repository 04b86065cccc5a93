package com.elrifen.library.api;

import com.elrifen.library.business.model.KdsLockBean;
import com.elrifen.library.core.net.model.ResponseBean;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type token for a response holding a list of KDS locks.
 */

public final class KdsLockListToken extends TypeToken<ResponseBean<List<KdsLockBean>>> {
}
