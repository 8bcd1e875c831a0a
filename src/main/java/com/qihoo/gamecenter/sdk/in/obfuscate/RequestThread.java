/*
 * Runs one HTTP POST on a separate thread and reports the outcome to a Handler: success sends what
 * 1 with the parsed JSONObject, and any exception sends what 0 with the exception text.
 */
package com.qihoo.gamecenter.sdk.in.obfuscate;

import android.os.Handler;
import android.os.Message;

import com.qihoopay.insdk.utils.HttpUtils;

import java.util.ArrayList;

import org.json.JSONObject;

final class RequestThread extends Thread {
	final b owner;
	final String url;
	final ArrayList params;
	final Handler handler;

	RequestThread(b owner, String url, ArrayList params, Handler handler) {
		this.owner = owner;
		this.url = url;
		this.params = params;
		this.handler = handler;
	}

	public final void run() {

		// One Message serves both outcomes, so the receiver must check what before casting obj.
		Message msg = new Message();
		try {
			// request description, built but not used
			StringBuilder sb = new StringBuilder();
			sb.append("request : ").append(this.url).append("\nparams:")
					.append(this.params != null ? this.params.toString() : "null").toString();
			y.a();
			// If the transformed response is not JSON object text, the JSONObject constructor
			// throws and the what 0 path runs instead.
			String jsonResult = b.a(HttpUtils.post(this.owner.b,
					this.url, this.params));

			msg.what = 1;
			msg.obj = new JSONObject(jsonResult);
			this.handler.sendMessage(msg);
		} catch (Exception e) {

			msg.what = 0;
			msg.obj = e.toString();
			this.handler.sendMessage(msg);
		}
	}
}
