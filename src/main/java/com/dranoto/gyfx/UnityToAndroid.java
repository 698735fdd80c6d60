/*
 * Public methods each forward one request to the shared GamebaseSign instance, or to Adjust or
 * Firebase analytics, and return true whatever happens, since results reach Unity later through
 * UnitySendMessage. The Unity activity is found by reflection on UnityPlayer.currentActivity and
 * then cached. Init has to run first, because it hands that activity to GamebaseSign, which uses
 * it for every SDK call.
 */
package com.dranoto.gyfx;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityToAndroid{
    private Activity _unityActivity;

	/**
	 * Reads the static UnityPlayer.currentActivity by reflection on first use and caches it. If
	 * the lookup fails it returns null and tries again on the next call.
	 */
	Activity getActivity(){
	if (_unityActivity==null) {
           try {
               Class   classtype  = Class.forName("com.unity3d.player.UnityPlayer");
               Field   field      = classtype.getDeclaredField("currentActivity");
               _unityActivity     = (Activity) field.get(classtype);
           } 
           catch (ClassNotFoundException e) {
           } 
           catch (IllegalAccessException e) {
           } 
           catch (NoSuchFieldException e) {
           }

	}
		
	return _unityActivity;
	}
	
	/**
	 * Same reflective UnitySendMessage call as in GamebaseSign, returning false when the class or
	 * method is missing or the call throws.
	 */
	boolean callUnity(String gameObjectName,String functionName,String message) {
		try{
		    Class<?> objClass = Class.forName("com.unity3d.player.UnityPlayer");
		    Method method = objClass.getMethod("UnitySendMessage", 
		                 new Class<?>[]{String.class,String.class,String.class});

		    method.invoke(objClass, 
		                 new Object[]{gameObjectName,functionName,message});
		    
		    return true;
		}catch(ClassNotFoundException e){
		    return false;                       
		}catch(NoSuchMethodException e){
		    return false;
		}catch(IllegalAccessException e){
		    return false;
		}catch(InvocationTargetException e){
		    return false;
		}
		}
    /**
     * Shows a short toast on the Unity activity and sends a fixed greeting to the FromAndroid
     * method of the Main Camera object.
     */
    public boolean showToast(String message){
    	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    	callUnity("Main Camera", "FromAndroid", "hello unity i'm android");
        return true;
    }
    
    /**
     * Maps "0" to Login (terms screen, then last-provider login), "1" to Google and "2" to
     * Facebook; any other value does nothing but still returns true.
     */
    public boolean Login(String logintype){
		Log.i("GameBsae","Logintype: " + logintype);
		if(logintype.equals("0")) {
			GamebaseSign.getInstance().Login();
		}else if(logintype.equals("1")) {
			GamebaseSign.getInstance().LoginGoogle();
		} else if(logintype.equals("2")) {
			GamebaseSign.getInstance().LoginFacebook();
		}
        return true;
    }
    
    public boolean LoginGoogle(){
    	GamebaseSign.getInstance().LoginGoogle();
        return true;
    }
    
    public boolean LoginFacebook(){
    	GamebaseSign.getInstance().LoginFacebook();
        return true;
    }
    
    public boolean logout(){
    	GamebaseSign.getInstance().logout();
        return true;
    }
    public boolean Init(String message) {
    	GamebaseSign.getInstance().initSdk(getActivity());
        return true;
    }
    
    /**
     * Splits on '^', using the first field as the store item id and the whole string as the
     * payload. For example, "gem100^abc" buys "gem100" with payload "gem100^abc"; without a '^',
     * the whole string is the item id.
     */
    public boolean Pay(String userPayload){
		Log.i("GameBsae","userPayload: " + userPayload);
    	String[] split = userPayload.split("\\^");
    	String marketItemId = split[0];
    	GamebaseSign.getInstance().requestPurchase(marketItemId,userPayload);
        return true;
    }
    
    public boolean requestItemList(){
    	GamebaseSign.getInstance().requestItemList();
        return true;
    }
    
    public boolean requestNotConsumedItems(String message){
    	GamebaseSign.getInstance().requestNotConsumedItems();
        return true;
    }
    
    public boolean LogOut(String message){
    	GamebaseSign.getInstance().logout();
        return true;
    }
    
    public boolean showImageNotices(){
    	GamebaseSign.getInstance().showImageNotices();
        return true;
    }
    
    public boolean showWebView(String url){
    	GamebaseSign.getInstance().showWebView(url);
        return true;
    }
    
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Tracks an Adjust event whose token is the given string.
     */
    public boolean setAdjustEvent(String event) {
        Log.e("setAdjustEvent", event);
        AdjustEvent adjustEvent = new AdjustEvent(event);
        Adjust.trackEvent(adjustEvent);
        return true;
    }
    
    /**
     * msg becomes the contact user name; null leaves it unset.
     */
    public boolean requestContactURL(String msg) {
    	GamebaseSign.getInstance().requestContactURL(msg);
    	return true;
    }
    
    public boolean openContact(String msg) {
    	GamebaseSign.getInstance().openContact(msg);
    	return true;
    }
    
    public boolean showTermsView() {
    	GamebaseSign.getInstance().showTermsView();
    	return true;
    }
    
    public boolean setFirebaseEvent(String msg) {
        Log.w("setFirebaseEvent", msg);
        // Expects "name^value" and passes the two parts to setFireBaseEvent. The activity must be
        // a CustomActivity, and the message must contain at least one '^'.
        String[] split = msg.split("\\^");
        ((CustomActivity) getActivity()).setFireBaseEvent(split[0], split[1]);
        return true;
    }

}
