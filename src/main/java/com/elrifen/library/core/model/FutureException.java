/*
 * Carries a CloudError as the JSON text of a CompletionException message, so errors can pass
 * through future chains as one exception type. The static helpers parse a throwable's message back
 * into a CloudError and expect it to be the JSON these constructors write.
 */
package com.elrifen.library.core.model;

import com.elrifen.library.model.CloudError;

import java9.util.concurrent.CompletionException;

public class FutureException extends CompletionException {

	private static final long serialVersionUID = 7681469031310681384L;
	
	public FutureException(int code, String msg) {
		super(new CloudError(code, msg).toJson());
	}
	
	public FutureException(CloudError error) {
		super(error.toJson());
	}
	
	public FutureException(String msg) {
		super(new CloudError(msg).toJson());
	}
	
	public static int getCode(Throwable e) {
		return getError(e).getCode();
	}
	
	public static CloudError getError(Throwable e) {
		return CloudError.fromJson(e.getMessage());
	}
	
	public static String getMessage(Throwable e) {
		return getError(e).getMsg();
	}

}
