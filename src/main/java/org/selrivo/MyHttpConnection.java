/*
 * Wraps an asynchronous HTTP client (loopj AsyncHttpClient) for one app's JSON API, and adds a few
 * static helpers for bitmaps and file downloads. A caller builds one instance per request and
 * calls post (or get, or getWithHeader) with a request-type code, parameters and an Android
 * Handler. post turns the code into an endpoint under api_url and sends the request. When the
 * reply arrives, getStructItemFromResult parses the JSON and writes the parsed values into fields
 * and lists of the shared MyGlobal application object. gotoHandler then posts a Message whose
 * Bundle holds the type, a result state and a short content string, so screens read the data from
 * MyGlobal rather than from the message. The Context and MyGlobal references are static and shared
 * by all instances, while the type, handler and parameters live on each instance.
 */
package org.selrivo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.star.item.FeedbackItem;
import com.star.item.FileInfo;
import com.star.item.FriendItem;
import com.star.item.FriendListItem;
import com.star.item.IpchalUserItem;
import com.star.item.MPProductItem;
import com.star.item.ManDetailItem;
import com.star.item.NoticeInfo;
import com.star.item.OtherManEvaluateItem;
import com.star.item.personsInGroupItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.selrivo.http.MySSLSocketFactory;
import org.selrivo.items.MessageItem;

/**
 * An instance keeps the state of the request it last issued in instance fields, and the callbacks
 * read those fields only when the reply arrives. Reusing one instance for a second request before
 * the first has answered would make the first reply be parsed and reported under the second
 * request's type and handler.
 */
public class MyHttpConnection {
	
	
	

	/**
	 * Result codes sent under the "state" key of the Bundle. OK carries the "0" returned by
	 * getStructItemFromResult as content. ERROR_SERVER means no usable HTTP answer came back.
	 * ERROR_CONTENT means the body did not parse to a JSON object or lacked a required "result"
	 * array.
	 */
	public final static int NET_RESULT_OK=0;
	public final static int NET_RESULT_ERROR_SERVER = 1;
	public final static int NET_RESULT_ERROR_CONTENT = 2;
	
	/**
	 * The only image type getURLPath recognises; it selects bulletin_pic_url as the base.
	 */
	public final static int IMAGE_TYPE_BULLETIN = 1;

	/**
	 * Broadcast action sent through myglobal after a getNewCount reply with status "1", once the
	 * five counters have been passed to saveHistory.
	 */
	public final static String GetNewCount = "get_new_count";
	
	public static final String FinishActivity = "Close_Activity";
	
	public static final String FinishMyXuanshangActivity = "Close_MyXuanshangActivity";
	


	public final static String TYPE_CHANGE_USER_DATA = "change_user_data";
	public final static String TYPE_RECEIVE_CHAT = "receive_chat";
	public final static String TYPE_SHOW_SIDE = "show_slide";


	public final static int ShareFinished = -1;
	public final static int PasteRefresh = -2;



	public final static String FinishDengluActivity = "Close_Denglu_Activity";

	
	/**
	 * Request-type codes. Each code selects an endpoint in post and a parsing branch in
	 * getStructItemFromResult, and is echoed back to the handler under "type". They are switch
	 * labels in three switches, so two equal values would stop the class from compiling.
	 */
	public static final int Logon=3;
	public static final int SendMessage=4;
	public static final int UploadChatPicture=5;
	public static final int UploadChatVoice=6;
	public static final int GetMessagesWith=7;
	public static final int GetXuanShangData=49;
	public static final int GetBulletins=1000;
	public static final int GetXuanShangDetail1=1001;
	public static final int GetOtherManDetail1=1002;
	public static final int GetManHistory=1003;
	public static final int UserRegister=1004;
	public static final int SettingFriend=1005;
	public static final int RequestProject=1006;
	public static final int setProject=1007;
	public static final int uploadFile=1008;
	public static final int getAccessoryFiles=1009;
	public static final int bindAddressSign=1010;
	public static final int uploadPhotoFile=1011;
	public static final int getProjects=1012;
	public static final int getCurrentProjects=1013;
	public static final int getCanjiaOKProjects=1014;
	public static final int getFriends=1015;
	public static final int GetMansInMyProject=1016;
	public static final int completeProject=1017;
	public static final int receiveOK=1018;
	public static final int receiveNO=1019;
	public static final int GetCompleteMans=1020;
	public static final int setPersonMark=1021;
	public static final int receiveFriendRequest=1022;
	public static final int cancelFriendRequest=1023;
	public static final int getChattingList=1024;
	public static final int getPhoneCode=1025;
	public static final int bindPhone=1026;
	public static final int bindEmail=1027;
	public static final int bindPassword=1028;
	public static final int setFeedBack=1029;
	public static final int getFeedBack=1030;
	public static final int setNewPass=1031;
	public static final int getCodeForPass=1032;
	public static final int bindCardNo=1033;
	public static final int deleteProject=1034;
	public static final int getNewCount=1035;
	public static final int getNewVersion=1036;
	public static final int isBindedEmail=1037;
	public static final int getCompleteProjects=1038;
	public static final int getProjectDetail=1039;
	public static final int getTenderProjectDetail=1040;
	public static final int getGroupList=1041;
	public static final int addGroup=1042;
	public static final int delGroup=1043;
	public static final int getPersonsInGroup=1044;
	public static final int delInGroup=1045;
	public static final int changeGroup=1046;
	public static final int searchPerson=1047;
	public static final int addInGroup=1048;


	/**
	 * Base server address, read from the JVM system property "xuanshang.server" with a built-in
	 * fallback. Every URL constant below is this string plus a suffix, so it has to end in "/".
	 * The constants are computed once, when the class initialises, so setting the property later
	 * changes nothing.
	 */
	public final static String server_url = System.getProperty("xuanshang.server", "http://203.0.113.10:9001/");
	/**
	 * File locations under the server root. For example photo_url is server_url followed by
	 * "files/user/", and a file name is appended to it directly.
	 */
	public final static String photo_url = server_url + "files/user/";
	public final static String apk_file_url = server_url + "files/newVersion/";
	public final static String chat_file_url = server_url + "files/chartting/";
	public final static String bulletin_pic_url = server_url + "files/advert/";
	public final static String attach_file_url = server_url + "files/project/";
	
	public static String file_cache_path = "";
	/**
	 * Prefix for every API call built by getAbsoluteUrl; for example the Logon request posts to
	 * server_url + "xuanshang_api/logon".
	 */
	public final static String api_url = server_url + "xuanshang_api/";	

	
	/**
	 * Code of the request most recently issued on this instance. The response callbacks,
	 * getStructItemFromResult and gotoHandler all read it when the reply comes in.
	 */
	int req_type = 0; 

	
	/**
	 * In get and getWithHeader this field is replaced by a new client whenever a reply is empty or
	 * fails, so the single retry goes out on a fresh client. post keeps the current client and
	 * only changes its timeout and SSL factory.
	 */
	private AsyncHttpClient client = new AsyncHttpClient(); // HTTP客户端
	/**
	 * The set is static, so it is shared by the handlers of every instance. A post handler adds
	 * itself in its instance initializer and removes itself in onFinish, which keeps the handler
	 * strongly reachable for the whole exchange.
	 */
	static HashSet<AsyncHttpResponseHandler> inFlight = new HashSet<AsyncHttpResponseHandler>(); // loopj 1.4.4 keeps its handler only weakly: hold it until the answer is handled
	/**
	 * Receiver for gotoHandler. When it is null the reply is still parsed into myglobal, but no
	 * message is sent.
	 */
	Handler mHandler = null;
	
	/**
	 * These are static, so the Context and application object passed in the most recent call on
	 * any instance are the ones every pending callback uses.
	 */
	static Context mContext = null;
	static MyGlobal myglobal = null;
	
	/**
	 * Retry counter for get and getWithHeader. It starts at 0, so a failed or empty reply is
	 * re-sent exactly once. It is never reset here, so after that one retry any later failure on
	 * the same instance is reported at once.
	 */
	int retryCount = 0;

	

	public boolean bRefresh = false; 

	public String param1 = "";
	public String param2=  "";
	public String param3=  "";
	public int param4 = 0;
	
	/**
	 * The parameters, headers and self-reference are saved so that the retry in get and
	 * getWithHeader can reissue the identical call from inside the anonymous handler.
	 */
	RequestParams mParams = null;
	Header[] headers = null;
	MyHttpConnection mCon = null;
	
	long startTime, endTime;

	public MyHttpConnection() {	
	}
	
    /**
     * Issues a GET with extra headers. A non-empty body is parsed by getStructItemFromResult and
     * reported as OK or ERROR_CONTENT. An empty body or a transport failure replaces the client
     * and calls getWithHeader again with the saved arguments at most once, then reports
     * ERROR_SERVER.
     */
    public void getWithHeader(Context context, int type, RequestParams params, Handler handler,Header[] headers) {
        mContext = context;
        req_type = type;    
        mHandler = handler;
        mParams = params;
        mCon = this;
        this.headers = headers;
        
        
        // The application object must be a MyGlobal; otherwise the cast throws here, before any
        // request is sent.
        myglobal = (MyGlobal)mContext.getApplicationContext();
    	
        String full_url = "";
	
        client.get(mContext, full_url,headers,params, new AsyncHttpResponseHandler(){	
        	public void onSuccess(String response) {
            	System.out.println(response);

        		// An empty body is treated like a failure. Example: the first empty reply moves
        		// retryCount from 0 to 1 and re-sends the request; a second empty reply finds
        		// retryCount equal to 1 and reports ERROR_SERVER with empty content.
        		if (response==null || response.length()< 1) {  // 返回错误
        			// 重新连接
        	     	client = new AsyncHttpClient(); // HTTP客户端
        	     	if (retryCount < 1) {
        	     		retryCount++;
        	     		mCon.getWithHeader(mContext, req_type, mParams, mHandler, headers);
        	     	}
        	     	else {
        	            gotoHandler(NET_RESULT_ERROR_SERVER, "");
        	     	}
        		}
        		else {
        			Log.w("result", response);
        			// The result is either "-1" (unparsable reply, or a missing result array for a
        			// list type) or "0"; only "0" is forwarded as OK content.
        			String result = getStructItemFromResult(response);
        			if (result.equals("-1")) {
        				gotoHandler(NET_RESULT_ERROR_CONTENT, "");
        			}
        			else {
        				gotoHandler(NET_RESULT_OK, result);
        			}
                }
            }
            // A transport failure follows the same single-retry path as an empty body, so one
            // request produces at most two attempts and exactly one handler message.
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                
	     		client = new AsyncHttpClient(); // HTTP客户端
 	     		if (retryCount < 1) {
 	     			retryCount++;
 	     			mCon.getWithHeader(mContext, req_type, mParams, mHandler, headers);
 	     		}
 	     		else {
 	     			gotoHandler(NET_RESULT_ERROR_SERVER, "");
 	     		}
            }
        });
    }

    /**
     * Same flow as getWithHeader but without custom headers. Its retry calls get again, sharing
     * the same retryCount.
     */
    public void get(Context context, int type, RequestParams params, Handler handler) {
        mContext = context;
        req_type = type;    
        mHandler = handler;
        mParams = params;
        mCon = this;
        
        
        // Same requirement as getWithHeader: the application object must be a MyGlobal.
        myglobal = (MyGlobal)mContext.getApplicationContext();
    	
        String full_url = "";
	
        client.get(full_url,params, new AsyncHttpResponseHandler(){	
        	public void onSuccess(String response) {
            	System.out.println(response);

        		// Empty body: the client is replaced and the request re-sent once, then
        		// ERROR_SERVER is reported.
        		if (response==null || response.length()< 1) {  // 返回错误
        			// 重新连接
        	     	client = new AsyncHttpClient(); // HTTP客户端
        	     	if (retryCount < 1) {
        	     		retryCount++;
        	     		mCon.get(mContext, req_type, mParams, mHandler);
        	     	}
        	     	else {
        	            gotoHandler(NET_RESULT_ERROR_SERVER, "");
        	     	}
        		}
        		else {
        			Log.w("result", response);
        			// For a non-empty body, the request type decides which myglobal fields
        			// getStructItemFromResult fills.
        			String result = getStructItemFromResult(response);
        			if (result.equals("-1")) {
        				gotoHandler(NET_RESULT_ERROR_CONTENT, "");
        			}
        			else {
        				gotoHandler(NET_RESULT_OK, result);
        			}
                }
            }
            // Failure path of get; it mirrors the empty-body branch, including the one-retry
            // limit.
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                
	     		client = new AsyncHttpClient(); // HTTP客户端
 	     		if (retryCount < 1) {
 	     			retryCount++;
 	     			mCon.get(mContext, req_type, mParams, mHandler);
 	     		}
 	     		else {
 	     			gotoHandler(NET_RESULT_ERROR_SERVER, "");
 	     		}
            }
        });
    }

    /**
     * Main request path. It picks the endpoint from type, sets a 25-second timeout, installs an
     * SSL factory for https addresses, and posts. The reply is parsed into myglobal and reported
     * once to the handler. Unlike get, a failure is not retried.
     */
    public void post(Context context, int type, RequestParams _params, Handler handler) {
        mContext = context;
        req_type = type;    
        mHandler = handler;
        RequestParams params = null;
        // A null parameter set is replaced by an empty one, so the client and any later retry
        // logic always have an object to work with.
        if (_params == null) params = new RequestParams();
        else params = _params;
       
        mParams = params;
        mCon = this;
        
        // The application object must be a MyGlobal for the reply parsing to have somewhere to
        // store results.
        myglobal = (MyGlobal)mContext.getApplicationContext();
    	
        // 相对URL转为绝对URL
        String full_url = "";

        // Several types share one endpoint, so the type matters mainly for parsing.
        // UploadChatPicture, UploadChatVoice, uploadFile and uploadPhotoFile all post to
        // "uploadFile". getProjects, getCurrentProjects, getCanjiaOKProjects and
        // getCompleteProjects all post to "getProjects". The server tells them apart only through
        // the parameters. A type with no case leaves full_url empty.
        switch(type) {

	        case Logon:
	        	full_url = getAbsoluteUrl(0, "logon");
	        	break;
	        case SendMessage:
	        	full_url = getAbsoluteUrl(0, "sendMessage");
	        	break;
	        case UploadChatPicture:
	        	full_url = getAbsoluteUrl(0, "uploadFile");
	        	break;
	        case UploadChatVoice:
	        	full_url = getAbsoluteUrl(0, "uploadFile");
	        	break;
	        case GetMessagesWith:
	        	full_url = getAbsoluteUrl(0, "getMessage");
	        	break;
	        case GetXuanShangData:
	        	full_url = getAbsoluteUrl(0, "getAllProjects");
	        	break;
	        case GetBulletins:
	        	full_url = getAbsoluteUrl(0, "getAdvertList");
	        	break;
	        case GetXuanShangDetail1:
	        	full_url = getAbsoluteUrl(0, "getEnterPersons");
	        	break;
	        case GetOtherManDetail1:
	        	full_url = getAbsoluteUrl(0, "getDetailPerson");
	        	break;
	        case GetManHistory:
	        	full_url = getAbsoluteUrl(0, "getHistory");
	        	break;
	        case UserRegister:
	        	full_url = getAbsoluteUrl(0, "registerUser");
	        	break;	        
	        case SettingFriend:
	        	full_url = getAbsoluteUrl(0, "settingFriend");
	        	break;
	        case RequestProject:
	        	full_url = getAbsoluteUrl(0, "requestProject");
	        	break;
	        case setProject:
	        	full_url = getAbsoluteUrl(0, "setProject");
	        	break;
	        case uploadFile:
	        	full_url = getAbsoluteUrl(0, "uploadFile");
	        	break;
	        case getAccessoryFiles:
	        	full_url = getAbsoluteUrl(0, "getFiles");
	        	break;
	        case bindAddressSign:
	        	full_url = getAbsoluteUrl(0, "bindAddressSign");
	        	break;
	        case uploadPhotoFile:
	        	full_url = getAbsoluteUrl(0, "uploadFile");
	        	break;		        	
	        case getProjects:
	        	full_url = getAbsoluteUrl(0, "getProjects");
	        	break;		
	        case getCurrentProjects:
	        	full_url = getAbsoluteUrl(0, "getProjects");
	        	break;		
	        case getCanjiaOKProjects:
	        	full_url = getAbsoluteUrl(0, "getProjects");
	        	break;		
	        case getFriends:
	        	full_url = getAbsoluteUrl(0, "getFriends");
	        	break;		
	        case GetMansInMyProject:
	        	full_url = getAbsoluteUrl(0, "getEnterPersons");
	        	break;	
	        case completeProject:
	        	full_url = getAbsoluteUrl(0, "completeProject");
	        	break;	
	        case receiveOK:
	        	full_url = getAbsoluteUrl(0, "receivePerson");
	        	break;	
	        case receiveNO:
	        	full_url = getAbsoluteUrl(0, "receivePerson");
	        	break;	
	        case GetCompleteMans:
	        	full_url = getAbsoluteUrl(0, "getEnterPersons");
	        	break;		
	        case setPersonMark:
	        	full_url = getAbsoluteUrl(0, "setPersonMark");
	        	break;	
	        case receiveFriendRequest:
	        	full_url = getAbsoluteUrl(0, "settingFriend");
	        	break;	
	        case cancelFriendRequest:
	        	full_url = getAbsoluteUrl(0, "cancelFriend");
	        	break;	
	        case getChattingList:
	        	full_url = getAbsoluteUrl(0, "getCharttingList");
	        	break;	
	        case getPhoneCode:
	        	full_url = getAbsoluteUrl(0, "getPhoneCode");
	        	break;	
	        case bindPhone:
	        	full_url = getAbsoluteUrl(0, "bindPhone");
	        	break;	
	        case bindEmail:
	        	full_url = getAbsoluteUrl(0, "bindEmail");
	        	break;	
	        case bindPassword:
	        	full_url = getAbsoluteUrl(0, "bindPassword");
	        	break;	
	        case setFeedBack:
	        	full_url = getAbsoluteUrl(0, "setFeedBack");
	        	break;	
	        case getFeedBack:
	        	full_url = getAbsoluteUrl(0, "getFeedBack");
	        	break;	
	        case setNewPass:
	        	full_url = getAbsoluteUrl(0, "setNewPass");
	        	break;	
	        case getCodeForPass:
	        	full_url = getAbsoluteUrl(0, "getCodeForPass");
	        	break;		        	        		        	
	        case bindCardNo:
	        	full_url = getAbsoluteUrl(0, "bindCardNo");
	        	break;	
	        case deleteProject:
	        	full_url = getAbsoluteUrl(0, "deleteProject");
	        	break;	
	        case getNewCount:
	        	full_url = getAbsoluteUrl(0, "getNewCount");
	        	break;	
	        case getNewVersion:
	        	full_url = getAbsoluteUrl(0, "getNewVersion");
	        	break;	
	        case isBindedEmail:
	        	full_url = getAbsoluteUrl(0, "isBindedEmail");
	        	break;	  
	        case getCompleteProjects:
	        	full_url = getAbsoluteUrl(0, "getProjects");
	        	break;	 
	        case getProjectDetail:
	        	full_url = getAbsoluteUrl(0, "getProjectDetail");
	        	break;	 
	        case getTenderProjectDetail:
	        	full_url = getAbsoluteUrl(0, "getTenderProjectDetail");
	        	break;	 
	        case getGroupList:
	        	full_url = getAbsoluteUrl(0, "getGroupList");
	        	break;	 	
	        case addGroup:
	        	full_url = getAbsoluteUrl(0, "addGroup");
	        	break;	 
	        case delGroup:
	        	full_url = getAbsoluteUrl(0, "delGroup");
	        	break;	 
	        case getPersonsInGroup:
	        	full_url = getAbsoluteUrl(0, "getPersonsInGroup");
	        	break;	 
	        case delInGroup:
	        	full_url = getAbsoluteUrl(0, "delInGroup");
	        	break;	 
	        	        
	        case changeGroup:
	        	full_url = getAbsoluteUrl(0, "changeGroup");
	        	break;	 	
	        	
	        case searchPerson:
	        	full_url = getAbsoluteUrl(0, "searchPerson");
	        	break;	 	
	        	
	        case addInGroup:
	        	full_url = getAbsoluteUrl(0, "addInGroup");
	        	break;	 	
	        	
	    }
        
        client.setTimeout(25000);	  // 25秒超时  
        
        // The custom SSL factory is installed only when the address starts with "https". If
        // createSSLSocketFactory returns null, the client keeps whatever factory it already had.
        if (full_url.startsWith("https")) {
	        SSLSocketFactory sf = createSSLSocketFactory();
	        if (sf != null) {
	        	client.setSSLSocketFactory(sf);
	        }
        }
        
		// Logs the type and the full address before sending, which makes it possible to match each
		// request with the success or failure lines logged later.
		Log.w("<HTTP>", String.format("type----->%d\n", req_type));
		Log.w("<HTTP>", String.format("url----->%s\n", full_url));
		client.post(full_url, params,new AsyncHttpResponseHandler() {
            { inFlight.add(this); }
            @Override
            public void onSuccess(String response) {
      		
        		Log.w("<HTTP>", String.format("success:type----->%d\n", req_type));
        		Log.w("<HTTP>", String.format("response----->%s", response));
    
        		String result;
	        	// Every case does the same thing: it parses the reply, then sends ERROR_CONTENT
	        	// for "-1" and OK otherwise. A type missing from this switch sends no message at
	        	// all, so its handler never hears back even though the request succeeded.
	        	switch (req_type) {
		        case Logon:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case SendMessage:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case UploadChatPicture:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case UploadChatVoice:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetMessagesWith:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetXuanShangData:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetBulletins:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetXuanShangDetail1:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetOtherManDetail1:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case GetManHistory:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case UserRegister:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	        
		        case SettingFriend:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case RequestProject:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case setProject:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case uploadFile:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case getAccessoryFiles:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case bindAddressSign:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case uploadPhotoFile:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;		        	
		        case getProjects:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getCurrentProjects:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getCanjiaOKProjects:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getFriends:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case GetMansInMyProject:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case completeProject:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case receiveOK:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case receiveNO:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case GetCompleteMans:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case setPersonMark:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	        
		        case receiveFriendRequest:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case cancelFriendRequest:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getChattingList:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getPhoneCode:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case bindPhone:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case bindEmail:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case bindPassword:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case setFeedBack:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getFeedBack:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case setNewPass:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getCodeForPass:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;		
		        case bindCardNo:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case deleteProject:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getNewCount:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getNewVersion:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case isBindedEmail:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case getCompleteProjects:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case getProjectDetail:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;
		        case getTenderProjectDetail:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case getGroupList:
		        	result = getStructItemFromResult(response);
		        	if (result.equals("-1")) {
		        		gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		        	}
		        	else {
		        		gotoHandler(NET_RESULT_OK, result);
		        	}
		        	break;	
		        case addGroup:
			        result = getStructItemFromResult(response);
			        if (result.equals("-1")) {
			        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			        }
			        else {
			        	gotoHandler(NET_RESULT_OK, result);
			        }
			        break;
			     case delGroup:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;
			     case getPersonsInGroup:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;
			     case delInGroup:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;		        	        		        	
			     case changeGroup:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;	
			     case searchPerson:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;	
			     case addInGroup:
				        result = getStructItemFromResult(response);
				        if (result.equals("-1")) {
				        	gotoHandler(NET_RESULT_ERROR_CONTENT, "");
				        }
				        else {
				        	gotoHandler(NET_RESULT_OK, result);
				        }
				        break;	
				        		        				        				        				        				        				        	
	        	}      
           
    		 // The base-class callback runs only after the handler message has been queued.
    		 super.onSuccess(response);
           }
            @Override
            public void onFailure(Throwable throwable) {
                // A failed post is reported immediately as ERROR_SERVER with empty content.
                // retryCount is neither checked nor changed on this path.
                super.onFailure(throwable);

        		Log.w("<HTTP>", String.format("failure:type----->%d\n", req_type));
        		// throwable is used directly here, so this line expects the library to pass a
        		// non-null Throwable.
        		Log.w("<HTTP>", String.format("throwable----->%s", throwable.toString()));
               
               gotoHandler(NET_RESULT_ERROR_SERVER, "");
            }
            @Override
            public void onFinish() {
            	// Drops the strong reference taken in the initializer. This runs for both
            	// outcomes, so the static set does not grow with finished requests.
            	inFlight.remove(this);
            }
        });
    }
    
 
    /**
     * Parses a reply body into a JSON object and, depending on req_type, copies its values into
     * myglobal. It returns "-1" when the body is not a JSON object, or when a list type has no
     * "result" array; in every other case it returns "0", including for types that have no case
     * here. The lists are cleared before they are refilled, so each reply replaces the previous
     * page rather than adding to it.
     */
    private String getStructItemFromResult(String content) {
		JSONObject jsContentObj, jsMyItemObj;

		JSONArray jsMyItemArray;
		try {
			// JSONValue.parse returns null for malformed text. A top-level array fails the cast
			// instead; that exception is caught, so both cases return "-1".
			jsContentObj = ((JSONObject) JSONValue.parse(content));
			if (jsContentObj == null)
				return "-1";

		} catch (Exception e) {
			return "-1";
		}
		
		String isMore = "";
    	boolean bMore;
    	String status;
		
		
    	switch(req_type) { 
	    	case Logon:

	    		// The single shared user object is reused: it is recycled and then filled from the
	    		// top-level reply object, not from a "result" array.
	    		myglobal.user.recycle();
	    		myglobal.user.setPropertys(jsContentObj);
	    		
	    		break;	 
	    	case SendMessage:
	    		// The status is stored as its string form, so a numeric 1 and a string "1" in the
	    		// JSON both become "1".
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.sendMessageStatus =status;

	    		
	    		break;	
	    	case UploadChatPicture:
	    		myglobal.uploadChatPictureStatus = "";
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.uploadChatPictureStatus =status;

	    		// A missing "chartFile" key is stored as "" rather than null, so readers can
	    		// compare the path with equals without a null check.
	    		status = (jsContentObj.get("chartFile")==null) ? "" : jsContentObj.get("chartFile").toString();
	    		myglobal.uploadChatPictureFilePath = status;
	    		break;	
	    	case UploadChatVoice:
	    		myglobal.uploadChatVoiceStatus = "";
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.uploadChatVoiceStatus =status;

	    		status = (jsContentObj.get("chartFile")==null) ? "" : jsContentObj.get("chartFile").toString();
	    		myglobal.uploadChatVoiceFilePath = status;
	    		break;	
	    	case GetMessagesWith:
	    		// The whole reply is stored re-serialised as JSON text rather than split into
	    		// items.
	    		myglobal.recChatMessage = jsContentObj.toString();

	    		break;	
	    	case GetXuanShangData:
	        	// The list is cleared before the array is checked. A reply without "result"
	        	// therefore leaves an empty list and returns "-1".
	        	myglobal.arrayMProduct.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MPProductItem item = new MPProductItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayMProduct.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		// More pages are signalled only when isMore is the string "1" and this page had
	    		// items. Example: isMore "1" with 0 items gives false, isMore "1" with 10 items
	    		// gives true, and a missing isMore gives false.
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMore = bMore;
	            break;
	    	case GetBulletins:
	    		
	    		// Display time defaults to "3" when the reply has no "viewTime"; it is kept as a
	    		// string.
	    		myglobal.bulletinDisplayTime = (jsContentObj.get("viewTime")==null) ? "3" : jsContentObj.get("viewTime").toString();
	    		

	        	myglobal.arrNoticeInfos.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	NoticeInfo item = new NoticeInfo();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrNoticeInfos.add(item);
	            }
	    		
	            break;
	    	case GetXuanShangDetail1:
	    		
	    		// Shares myglobal.isMore with GetXuanShangData and GetManHistory. Whichever of
	    		// these replies arrives last decides the flag.
	    		myglobal.arrayManDetail.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	ManDetailItem item = new ManDetailItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayManDetail.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMore = bMore;
	    		
	            break;
	    	case GetOtherManDetail1:
	    		
	    		// The shared detail object is recycled and refilled from the top-level object, in
	    		// the same way as the user on Logon.
	    		myglobal.otherManDetailItem.recycle();
	    		myglobal.otherManDetailItem.setPropertys(jsContentObj);
	    		
	            break;
	    	case GetManHistory:
	    		
	        	// Evaluation history follows the same clear, fill and isMore pattern, and also
	        	// writes the shared myglobal.isMore flag.
	        	myglobal.arrayOtherManEvaluateItem.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	OtherManEvaluateItem item = new OtherManEvaluateItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayOtherManEvaluateItem.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMore = bMore;
	    		
	    		
	            break;
	    	case UserRegister:
	    		
	    		// The registration result is stored only as the status string; reading its meaning
	    		// is left to the screen that receives the OK message.
	    		status = jsContentObj.get("status").toString();
	    		myglobal.isRegister = status;
	    		
	            break; 
	    	case SettingFriend:
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.requestFriend = status;
	    		
	            break; 
	    	case RequestProject:
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.requestProject = status;
	    		
	    		break;
	    	case setProject:
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.setProject = status;
	    		// A missing "proid" gives an empty newProjectID, while the status from the same
	    		// reply is still stored.
	    		status = (jsContentObj.get("proid")==null) ? "" : jsContentObj.get("proid").toString();
	    		myglobal.newProjectID = status;
	    		
	    		break;
	    	case uploadFile:
	    		
	    		myglobal.uploadStatus = "";
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.uploadStatus =status;

	    		break;	
	    	case getAccessoryFiles:	    		
	    		
	        	// Attachment lists have no paging flag; the whole "result" array replaces
	        	// arrFileInfos.
	        	myglobal.arrFileInfos.clear();
	        	jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	FileInfo item = new FileInfo();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrFileInfos.add(item);
	            }
	    		
	    		break;	    		
	    	case bindAddressSign:
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.bindAddressSignStatus = status;
	    		break;	
	    	case uploadPhotoFile:
	    		myglobal.uploadStatus = "";
	    		status = jsContentObj.get("status").toString();  
	    		myglobal.uploadStatus = status;
	    		
	    		String temp = "";
	    		// card_photo_type picks which key holds the uploaded path. With 0 the path comes
	    		// from "userPhoto"; with 1 or 2 it comes from "cardPhoto" and the type is reset to
	    		// 0. The check for 0 runs before the reset, so a single reply never reads both
	    		// keys.
	    		if (myglobal.card_photo_type==0) {
		    		temp = (jsContentObj.get("userPhoto")==null) ? "" : jsContentObj.get("userPhoto").toString();
		    		myglobal.cardPhotoPath = temp;
	    		}
	    		if (myglobal.card_photo_type==1) {
		    		temp = (jsContentObj.get("cardPhoto")==null) ? "" : jsContentObj.get("cardPhoto").toString();
		    		myglobal.cardPhotoPath = temp;
		    		myglobal.card_photo_type = 0;
	    		}
	    		else if (myglobal.card_photo_type==2) {
		    		temp = (jsContentObj.get("cardPhoto")==null) ? "" : jsContentObj.get("cardPhoto").toString();
		    		myglobal.cardPhotoPath = temp;
		    		myglobal.card_photo_type = 0;
	    		}
	    		

	    		break;	  	    		
	    	case getProjects:	    		
	    		
	        	// The four project lists use the same item class but separate lists and separate
	        	// isMore flags, so paging on one screen does not affect the others.
	        	myglobal.arrayMyProject.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MPProductItem item = new MPProductItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayMyProject.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreMyProject = bMore;
	    		
	    		break;   
	    		
	    	case getCurrentProjects:	    		
	    		
	        	myglobal.arrayCurrentProject.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MPProductItem item = new MPProductItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayCurrentProject.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreCurrentProject = bMore;
	    		
	    		break;   
	    	case getCanjiaOKProjects:	    		
	    		
	        	myglobal.arrayCanjiaOKProject.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MPProductItem item = new MPProductItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayCanjiaOKProject.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreCanjiaOKProject = bMore;
	    		
	    		break;  	    		
	    		
	    	case getFriends:	    		
	    		
	        	myglobal.arrayFriend.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	FriendItem item = new FriendItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayFriend.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreFriend = bMore;
	    		
	    		break;   	    		
	    		
	    	case GetMansInMyProject:	    		
	    		
	        	// Entrant lists from GetMansInMyProject and GetCompleteMans come from the same
	        	// "getEnterPersons" endpoint but fill different lists and flags.
	        	myglobal.arrayIpchalMans.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	IpchalUserItem item = new IpchalUserItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayIpchalMans.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreIpchalMans = bMore;
	    		
	    		break;  
	    	case completeProject:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.completeProject = status;
	    		
	    		break;  	
	    	case receiveOK:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.receiveOK = status;
	    		
	    		break; 
	    	case receiveNO:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.receiveNO = status;
	    		
	    		break; 	    		
	    	case GetCompleteMans:	    		
	    		
	        	myglobal.arrayCompleteMans.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	IpchalUserItem item = new IpchalUserItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayCompleteMans.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreCompleteMans = bMore;
	    		
	    		break;  	 
	    	case setPersonMark:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.setMarkStatus = status;
	    		
	            break; 	       	    		
	    	case receiveFriendRequest:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.receiveFriendStatus = status;
	    		
	            break; 	       	    		
	    	case cancelFriendRequest:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.cancelFriendStatus = status;
	    		
	            break; 	  	    		
	    	case getChattingList:	    		
	    		
	        	// Chat list items are built with MessageItem; paging follows the same isMore rule
	        	// as the other lists.
	        	myglobal.arrayChatting.clear();
	        	jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MessageItem item = new MessageItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayChatting.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreChatting = bMore;
	    		
	    		break;  
	    	case getPhoneCode:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.getPhoneCodeStatus = status;
	    		
	            break; 
	    	case bindPhone:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.bindPhoneStatus = status;
	    		
	            break; 	      	    		
	    	case bindEmail:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.bindEmailStatus = status;
	    		
	            break;   	    		
	    	case bindPassword:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.bindPwdStatus = status;
	    		
	            break; 	    		
	    	case setFeedBack:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.setFeedbackStatus = status;
	    		
	            break; 	    		
	    	case getFeedBack:	    		
	    		
	        	// Feedback history is paged with its own isMoreFeedback flag.
	        	myglobal.arrayFeedback.clear();
	        	jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	FeedbackItem item = new FeedbackItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayFeedback.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreFeedback = bMore;
	    		
	    		break;  
	    		
	    	case setNewPass:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.setNewPwdStatus = status;
	    		
	            break; 		
	    	case getCodeForPass:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.getCodeForPassStatus = status;
	    		
	            break; 	   
	    	case bindCardNo:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.bindCardNoStatus = status;
	    		
	            break; 	    		
	    	case deleteProject:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.deleteProjectStatus = status;
	    		
	            break; 	   
	    	case getNewCount:	    		
	    		
	    		// A missing status counts as "0". Only "1" stores the five counters and sends the
	    		// GetNewCount broadcast; any other value leaves the stored counts as they were and
	    		// broadcasts nothing.
	    		status = (jsContentObj.get("status")==null) ? "0" : jsContentObj.get("status").toString();
	    		
	    		if (status.equals("1")) {
	    		
	    			// Each counter key must be present when status is "1", since toString is
	    			// called on the value directly.
	    			myglobal.saveHistory("enterNewCount", jsContentObj.get("enterNewCount").toString());
	    			myglobal.saveHistory("okayNewCount", jsContentObj.get("okayNewCount").toString());
	    			myglobal.saveHistory("compNewCount", jsContentObj.get("compNewCount").toString());
	    			myglobal.saveHistory("feedbackNewCount", jsContentObj.get("feedbackNewCount").toString());
	    			myglobal.saveHistory("msgNewCount", jsContentObj.get("msgNewCount").toString());
	    		
	    		
		    		Intent intent = new Intent(GetNewCount);
		    		myglobal.sendBroadcast(intent);
	    		}
	    		
	            break;   	
	    	case getNewVersion:	    		
	    		
	    		status = jsContentObj.get("status").toString();
	    		myglobal.newVersionNumStatus = status;
	    		
	    		// Version number and download path default to "" when absent, so a reply with only
	    		// a status clears any earlier values.
	    		status = (jsContentObj.get("version")==null) ? "" : jsContentObj.get("version").toString();
	    		myglobal.newVersionNum = status;
	    		status = (jsContentObj.get("path")==null) ? "" : jsContentObj.get("path").toString();
	    		myglobal.newVersionContent = status;
	    		
	            break; 	  	    		
	    	case isBindedEmail:	    		
	    		
	    		// Email status defaults to "0" while the other three values default to "", so
	    		// readers should compare the strings rather than test for null.
	    		myglobal.isBindEmailStatus = (jsContentObj.get("emailStatus")==null) ? "0" : jsContentObj.get("emailStatus").toString();
	    		myglobal.emailAddress = (jsContentObj.get("email")==null) ? "" : jsContentObj.get("email").toString();
	    		myglobal.isVFlag = (jsContentObj.get("vFlag")==null) ? "" : jsContentObj.get("vFlag").toString();
	    		myglobal.cardNum = (jsContentObj.get("cardNum")==null) ? "" : jsContentObj.get("cardNum").toString();
	    		
	            break; 	 
	    	case getCompleteProjects:	    		
	    		
	        	// Completed projects get their own list and flag, although they share the
	        	// "getProjects" endpoint with three other types.
	        	myglobal.arrayCanjiaCompleteProject.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	MPProductItem item = new MPProductItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayCanjiaCompleteProject.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreCanjiaCompleteProject= bMore;
	    		
	    		break;   
	    		
	    	case getProjectDetail:	    		
	    		
	    		// The detail object is filled directly without the recycle call used for the user
	    		// and other-person detail.
	    		myglobal.projectDetail.setPropertys(jsContentObj);
	    		
	            break; 	 	    		
	    		
	    	case getTenderProjectDetail:	    		
	    		
	    		// Only the "memo" value is kept from this reply, and the key must be present.
	    		myglobal.my_memo = jsContentObj.get("memo").toString();
	    		
	            break; 	 	
	    	case getGroupList:	    		
	    		
	        	myglobal.arrayFriendList.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	FriendListItem item = new FriendListItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayFriendList.add(item);
	            }
	            
	            // Group member counts are merged by group id after the group list is built.
	            // Example: a counts entry {groupid "7", manCount "3"} sets manCount "3" on every
	            // list item whose getGroupid() equals "7"; entries with no matching group are
	            // ignored. Because the list is filled first, this block has to stay after the loop
	            // above.
	            jsMyItemArray = (JSONArray)jsContentObj.get("counts");
	            if (jsMyItemArray!=null) {
		            for (int i=0;i<jsMyItemArray.size();i++) {
		            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
		            	for (int j=0;j<myglobal.arrayFriendList.size();j++) { 
		            		if (myglobal.arrayFriendList.get(j).getGroupid().equals(jsMyItemObj.get("groupid").toString())) {
		            			myglobal.arrayFriendList.get(j).setManCount(jsMyItemObj.get("manCount").toString());
		            		}
		            	}
		            }
	            }

	            // Unread sums are merged into the same items by group id in the same way. A
	            // missing "sums" array leaves the values that setPropertys set.
	            jsMyItemArray = (JSONArray)jsContentObj.get("sums");
	            if (jsMyItemArray!=null) {
		            for (int i=0;i<jsMyItemArray.size();i++) {
		            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
		            	for (int j=0;j<myglobal.arrayFriendList.size();j++) { 
		            		if (myglobal.arrayFriendList.get(j).getGroupid().equals(jsMyItemObj.get("groupid").toString())) {
		            			myglobal.arrayFriendList.get(j).setNewSum(jsMyItemObj.get("newSum").toString());
		            		}
		            	}
		            }
	            }
	            break;  	
	        case addGroup:
	        	
	        	status = jsContentObj.get("status").toString();
	    		myglobal.addGroupStatus = status;
	    		
	    		break;
	        case delGroup:
	        	
	        	status = jsContentObj.get("status").toString();
	    		myglobal.delGroupStatus = status;
	    		
	    		break;	    		
	    		
	    	case getPersonsInGroup:	    		
	    		
	        	// Group members are paged with isMoreGroupPersons, using the same rule as the
	        	// other lists.
	        	myglobal.arrayGroupPersonsList.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	personsInGroupItem item = new personsInGroupItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arrayGroupPersonsList.add(item);
	            }
	    		
	    		isMore = "";
	    		if (jsContentObj.get("isMore") != null)
	    			isMore = (String)jsContentObj.get("isMore");
	    		bMore = (isMore != null) && isMore.equals("1") && (jsMyItemArray.size() != 0);
	    		
	    		myglobal.isMoreGroupPersons= bMore;
	    		
	    		break; 	 	
	    		
			case delInGroup:
				
				status = jsContentObj.get("status").toString();
				myglobal.delInGroupStatus = status;
	
				break;
				
		    case changeGroup:
			        
		        status = jsContentObj.get("status").toString();
		    	myglobal.changeGroupStatus = status;
		
		    	break;		    		
	    		
			case searchPerson:	    		
				
	        	// Search results are cleared and refilled, but no paging flag is set for them.
	        	myglobal.arraySearchPersonsList.clear();
	            jsMyItemArray = (JSONArray)jsContentObj.get("result");
	            if (jsMyItemArray==null)
	               return "-1";
	            for (int i=0;i<jsMyItemArray.size();i++) {
	            	jsMyItemObj = (JSONObject)jsMyItemArray.get(i);
	            	personsInGroupItem item = new personsInGroupItem();
	            	item.setPropertys(jsMyItemObj);
	            	myglobal.arraySearchPersonsList.add(item);
	            }
	           
	    		
	    		break; 	 
	    		
		     case addInGroup:
			        
			        status = jsContentObj.get("status").toString();
			    	myglobal.addInGroupStatus = status;
			
			    	break;			    		

    	}
        
        // "0" is returned for every type once its branch completes without an early return.
        return "0";
	}
	/**
	 * Loads a bitmap from a local path and returns null if the file is absent or memory runs out.
	 * width and height are used only as a switch: when both are 0 the file is decoded at full
	 * size; otherwise it is downsampled by a power of two chosen from its own dimensions.
	 */
	public static Bitmap getBitmapFromImageFile(String strLocalFilePath, int width, int height) {
    	Bitmap bitmap = null;         
        
        File file = new File(strLocalFilePath); 
    	if (file.exists()) {
			if (width==0 && height==0) {
				try {
					bitmap = BitmapFactory.decodeFile(strLocalFilePath);
				} catch(OutOfMemoryError e) {
					bitmap = null;
					System.gc();
				}
				
			}
			else {
				
				try {
					BitmapFactory.Options options =new BitmapFactory.Options(); 
					// First pass: only the dimensions are read into options, so no pixel memory is
					// allocated. The stream is then closed and reopened for the real decode.
					options.inJustDecodeBounds = true;
					
					FileInputStream in = new FileInputStream(file);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					int s=1; 
			       // The sample size doubles while halving again would keep both sides at 500 or
			       // more. Example, 4000x3000: at s=1 the test sees 2000 and 1500, so s=2; at s=2
			       // it sees 1000 and 750, so s=4; at s=4 it sees 500 and 375, which stops the
			       // loop. The image is decoded at about 1000x750.
			       while (options.outWidth/s/2 >=500 && options.outHeight/s/2 >=500){
			              s*=2; 
			        }
			       
			        // A fresh Options object is used so inJustDecodeBounds from the first pass
			        // does not carry over into the real decode.
			        options = new BitmapFactory.Options(); 
			        options.inSampleSize = s;
			        options.inPreferredConfig= Bitmap.Config.ARGB_8888;
					
					in = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch(OutOfMemoryError e) {
					// On OutOfMemoryError the method returns null after asking for garbage
					// collection; callers must handle a null bitmap.
					bitmap = null;
					System.gc();
				}
				
			}
    	}

        return bitmap;
    }
	/**
	 * Writes the bitmap as JPEG at quality 70, after deleting any existing file at the path. It
	 * returns true only after the stream has been flushed and closed; an IOException gives false.
	 */
	public static boolean saveBitmapToFile(Bitmap photo, String path) {
		File f = new File(path);
		if (f.exists()) f.delete();

		try {
			OutputStream fOut = new FileOutputStream(path);
			photo.compress(Bitmap.CompressFormat.JPEG, 70, fOut);

			fOut.flush();
			fOut.close();
		
			return true;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}	
	/**
	 * Builds a remote image address by appending index to the base for the given type. Any type
	 * other than IMAGE_TYPE_BULLETIN gives "".
	 */
	public static String getURLPath(int image_type, String index) {
    	String url = "";
    	
    	if (image_type==IMAGE_TYPE_BULLETIN) {
    		url = bulletin_pic_url + index;
    	}

        return url;
    }   
	  /**
	   * Downloads the address into the named local file with a blocking URLConnection, so it must
	   * not be called on the UI thread. It returns true only after the whole stream has been
	   * copied and both streams closed; any exception gives false.
	   */
	  public static boolean downloadFile(String url_path, String fileName) {
		boolean result = false;
          
		// Buffer of 5 * 1024 = 5120 bytes, used both as the read chunk size and as the
		// BufferedInputStream size.
		int BUFFER_SIZE = 5 * 1024;  
        BufferedInputStream bis = null; 
      
        byte[] buffer = new byte[BUFFER_SIZE];  
        int bufferLength;
      
          
        File file = new File(fileName);  
    	try {  
			URL url = new URL(url_path);  
			URLConnection conn = url.openConnection();  
			conn.connect();  
			// The content length is requested but not used; the copy loop stops at end of stream
			// whatever the declared length.
			conn.getContentLength();  
          
			 // 根据URL打开连接的输入流
			bis = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
			FileOutputStream fileOutput = new FileOutputStream(file);  
			try {
				// read returns -1 at end of stream, which ends the loop. A return of 0 also ends
				// it, but that cannot happen with a non-empty buffer.
				while ((bufferLength = bis.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
				}
				fileOutput.flush();
				fileOutput.close();
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}
			
			result = true;
		} catch (Exception e) {  
			e.printStackTrace();  
			return result;
		}  
        
    	return result;
    }
    /**
     * Only type 0 maps to api_url. Any other type returns "", which post would then use as the
     * request address.
     */
    private String getAbsoluteUrl(int type, String relativeUrl) {
    	String full_url = "";
    	if (type==0)
    		full_url = api_url + relativeUrl;
        return full_url;
    }

	/**
	 * Packs req_type, the state code and the content string into a Bundle under "type", "state"
	 * and "content", then queues it on the handler. Because type is read at send time, it reflects
	 * the instance's current request.
	 */
	private void gotoHandler(int state, String content) {
		if (mHandler != null) {
			// 向Handler发送消息
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();// 存放数据
			b.putInt("type", req_type);
			b.putInt("state", state);
			b.putString("content", content);
		    msg.setData(b);
		    mHandler.sendMessage(msg);
		}
	}

	
	class BuiltInThread extends Thread {
			int type = 0;			

			public void run() {
				
				switch(type) {
		        
				}
				
			}

	}
	/**
	 * The thread is marked as a daemon, so it does not keep the process alive; the type is set
	 * before start so run sees it.
	 */
	void gotoDownloadThread(int _type) {
		BuiltInThread thread = new BuiltInThread();
		thread.type = _type;
		thread.setDaemon(true);
		thread.start();
	}
	
	
	
	/**
	 * 创建SSL安全连接
	 */
	public static SSLSocketFactory createSSLSocketFactory() {
		// Loads a key store of the platform default type with no stream and no password, which
		// creates an empty store. The store is passed to MySSLSocketFactory, and
		// browser-compatible hostname checking is set. Any exception is printed and null is
		// returned, and post then leaves the client's socket factory unchanged.
		SSLSocketFactory sf = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sf;
	}
}
