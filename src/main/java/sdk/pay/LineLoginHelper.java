/*
 * Runs LINE login and passes the result to a Lua callback. init stores the activity and builds an
 * API client from the configured channel id. login saves the Lua function id and opens the login
 * screen, and onActivityResult reads the outcome from the returned Intent. Lua then gets the
 * access token on success or "-1" otherwise, and the Lua function is released in every case.
 */
package sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.safedk.android.utils.Logger;

import java.util.Arrays;

import main.org.cocos2dx.lua.GameBase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LineLoginHelper {
	static String logTag = "line_login";
	/**
	 * Read once, when the class is first initialized, from the game config key line_login_channel;
	 * init and login both use it.
	 */
	static String channelId = GameBase.getConfigString("line_login_channel");
	
    private static LineApiClient lineApiClient;
    main.org.cocos2dx.lua.GameActivity gameContext;
    /**
     * Static and shared, so a second login before the first result arrives overwrites it, and only
     * the later Lua function is called and released.
     */
    static int luaCallbackId;

    public void release(){
    }
    
    /**
     * requestCode is not checked here, so the caller should forward only the result of the login
     * request; the LINE SDK turns data into a LineLoginResult.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        LineApiResponseCode responseCode = result.getResponseCode();
    	Log.e(logTag,"ActivityResult response:" + responseCode.toString());
    	 switch (responseCode) {
    	 	case SUCCESS:
				final String accessToken = result.getLineCredential().getAccessToken().getTokenString();
                Log.e(logTag,"get access token:" + accessToken);
				gameContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Releasing right after the call means each Lua function is used for
                        // exactly one result.
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackId, accessToken);
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackId);
                    }
                });
                break;
    		case CANCEL:
    		   Log.e(logTag,"ERROR LINE Login Canceled by user!!");
			   gameContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackId, "-1");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackId);
                    }
                });
    		   break;
    		default:
    		   Log.e(logTag,"ERROR Login FAILED!");
    		   Log.e(logTag,"ERROR " + result.getErrorData().toString());
    		   gameContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackId, "-1");
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackId);
                    }
                });
    	 	}
    }
    
    public void init(main.org.cocos2dx.lua.GameActivity context){
    	gameContext = context;
		lineApiClient = new LineApiClientBuilder(context, channelId).build();
    }
    
    public void login(final int luaFunctionId) {
        luaCallbackId = luaFunctionId;
            try {
                Intent loginIntent = LineLoginApi.getLoginIntent(
                        gameContext,
                        channelId, 
                        new LineAuthenticationParams.Builder()
                                .scopes(Arrays.asList(Scope.PROFILE, Scope.OPENID_CONNECT))
                                .build());

                startActivityForResult(gameContext, loginIntent, 20181224);
            } catch (Exception e) {
            	Log.e(logTag,"catch error:" + e.toString());
            }
    }

    /**
     * Wraps Activity.startActivityForResult with a log line and returns without starting anything
     * when the intent is null.
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if(intent == null){
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    
}
