/*
 * Singleton client for account calls on top of ApiClient2's requestGet. Each public method builds
 * name/value query parameters, sends a GET, reads the JSON "code" field and only builds a model
 * when it is "0". In every other case it returns null.
 */
package com.yh.album.basic.rpc;

import android.content.Context;
import android.text.TextUtils;

import com.tangdou.datasdk.model.Account;
import com.yh.album.basic.utils.UrlUtils;
import com.yh.album.models.ActivateModel;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AccountApi extends ApiClient2 {

		/**
		 * Created lazily on the first getInstance call and then reused for the life of the
		 * process.
		 */
		private static AccountApi instance;

		private AccountApi(Context c) {
			appContext = c;
		}
		
		/**
		 * The Context argument only counts on the first call; later calls return the existing
		 * instance and ignore it.
		 */
		public static AccountApi getInstance(Context c){
			if (instance == null){
				instance = new AccountApi(c.getApplicationContext());
			}
			return instance;
		}
		
		/**
		 * Every exception from the request or the parsing, ApiException included, is caught and
		 * rethrown as RpcException. A non-"0" code gives null rather than an exception. Only the
		 * "datas" field is handed to Account.fromJson.
		 */
		public Account fetchAccount(String type,String ac,String openid,String name,String pwd,String avatar,String zone,String unionId) throws ApiException, RpcException {
			Account result = null;
			try {
				String response =  requestAccount(type, ac, openid, name, pwd, avatar, zone, unionId);
				String code = new JSONObject(response).optString("code");
				String datas = new JSONObject(response).optString("datas");
				// optString gives an empty string when "code" is missing, so a missing code also
				// leads to a null result.
				if(code!=null && code.equals("0")) {
					 result = Account.fromJson(datas);
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RpcException(e);
			}
		}

		/**
		 * Required parameters mod, type, ac and name/mobile are always sent. openid, pwd, avatar,
		 * unionid and zone are added only when not empty. A null type throws a
		 * NullPointerException, which fetchAccount wraps in RpcException.
		 */
		private String requestAccount(String type, String ac, String openid, String name, String pwd, String avatar, String zone, String unionId) throws ApiException, RpcException, ConnectTimeoutException {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mod", "user"));
			params.add(new BasicNameValuePair("type", type));
			params.add(new BasicNameValuePair("ac", ac));
			if(!TextUtils.isEmpty(openid)) {
				params.add(new BasicNameValuePair("openid", openid));
			}

			// For type "3" the name value is sent under the key "mobile"; for every other type it
			// is sent as "name".
			if(type.equals("3")) {
                params.add(new BasicNameValuePair("mobile", name));
			}else {
                params.add(new BasicNameValuePair("name", name));
            }

			if(!TextUtils.isEmpty(pwd)) {
				params.add(new BasicNameValuePair("pwd", pwd));
			}

			if(!TextUtils.isEmpty(avatar)) {
				params.add(new BasicNameValuePair("avatar", avatar));
			}

			if(!TextUtils.isEmpty(unionId)) {
				params.add(new BasicNameValuePair("unionid", unionId));
			}

			// zone is passed through UrlUtils.stripPlusPrefix before it is sent.
			if(!TextUtils.isEmpty(zone)) {
				params.add(new BasicNameValuePair("zone", UrlUtils.stripPlusPrefix(zone)));
			}

			return requestGet(params);
		}

		/**
		 * Activation lookup: sends mod=activate with ac and name.
		 */
		public ActivateModel fetchActivateModel(String ac, String name) throws ApiException, RpcException, ConnectTimeoutException {
			ActivateModel result = null;
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mod", "activate"));
			params.add(new BasicNameValuePair("ac", ac));
			params.add(new BasicNameValuePair("name", name));
			// This call sits outside the try block, so ApiException, RpcException and
			// ConnectTimeoutException from requestGet reach the caller unwrapped.
			String response = requestGet(params);
			try {
				String code = new JSONObject(response).optString("code");
				if(code!=null && code.equals("0")) {
					// Unlike fetchAccount, the whole response is passed to fromJson, not just
					// "datas".
					result = ActivateModel.fromJson(response);
				}
			} catch (Exception e) {
				throw new RpcException(e);
			}
				return result;
		}
	}
