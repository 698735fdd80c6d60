/*
 * Connects the Gamebase SDK to a Unity game. It initializes the SDK and drives login, logout,
 * purchases, push, notices, contact and terms screens. Each outcome goes back to Unity as a JSON
 * string whose "code" field names the event. Replies go through callUnity, which reflectively
 * calls UnityPlayer.UnitySendMessage on the GameManager object, mostly to PlatformCallBack and,
 * for receipts, to PaySuccessBack. One shared instance holds the activity given to initSdk and the
 * initSuccess flag, so initSdk has to run before any call that passes mActivity to the SDK.
 */
package com.dranoto.gyfx;

import android.app.Activity;
import android.util.Log;

import com.pridalio.android.gamebase.Gamebase;
import com.pridalio.android.gamebase.GamebaseCallback;
import com.pridalio.android.gamebase.GamebaseConfiguration;
import com.pridalio.android.gamebase.GamebaseDataCallback;
import com.pridalio.android.gamebase.auth.data.AuthToken;
import com.pridalio.android.gamebase.auth.data.BanInfo;
import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.auth.AuthProviderProfile;
import com.pridalio.android.gamebase.base.data.GamebaseDataContainer;
import com.pridalio.android.gamebase.base.purchase.PurchasableItem;
import com.pridalio.android.gamebase.base.purchase.PurchasableReceipt;
import com.pridalio.android.gamebase.base.push.PushConfiguration;
import com.pridalio.android.gamebase.base.push.data.GamebaseNotificationOptions;
import com.pridalio.android.gamebase.contact.ContactConfiguration;
import com.pridalio.android.gamebase.error.data.UpdateInfo;
import com.pridalio.android.gamebase.imagenotice.ImageNoticeConfiguration;
import com.pridalio.android.gamebase.launching.data.LaunchingInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GamebaseSign {
	
	/**
	 * Created lazily by getInstance; every caller shares this one object, and with it its activity
	 * and initSuccess state.
	 */
	private static GamebaseSign mInstance = null; 

	/** Logcat tag */
    private final String TAG = GamebaseSign.class.getSimpleName();

    /** SDK debug mode */
    private final boolean DEBUG_MODE = false;

    /** Project ID */
    private final String PROJECT_ID = "YOUR_PROJECT_ID";
    
    /** Application Client Version */
    private final String APP_CLIENT_VERSION = "3.0.0";

    /** Store code */
    private final String STORE_CODE = "GG";

    /** Show SDK popups or not. */
    private final boolean ENABLE_POPUP = true;

    /** Show launching status popup or not. */
    private final boolean ENABLE_LAUNCHING_STATUS_POPUP = true;

    /** Show popup or not in case of banned user. */
    private final boolean ENABLE_BAN_POPUP = true;


    /**
     * Set only by initSdk; until then, every SDK call that takes an activity receives null,
     * including the re-initialization done by the Login methods.
     */
    private Activity mActivity;
    
    public static GamebaseSign getInstance() { 
	    if(mInstance == null) mInstance = new GamebaseSign();    
	    return mInstance; 
	}
    
    /**
     * Stores the activity for all later SDK calls, then starts the launch check in initialize,
     * whose callback decides whether login is unlocked.
     */
    public void initSdk(Activity activity) {
    	Log.i(TAG, "initSdk");
    	mActivity = activity;
    	
        initialize(mActivity);
    }
    
    /**
     * Sets SDK debug mode from DEBUG_MODE and builds a configuration from the project, version and
     * store constants, with all popups enabled and the device's display language. It then starts
     * Gamebase initialization; the result arrives asynchronously in the callback below, which may
     * run well after this method returns.
     */
    public void initialize(Activity activity) {
        Gamebase.setDebugMode(DEBUG_MODE);

        String displayLanguageCode = Gamebase.getDisplayLanguageCode();

        Gamebase.initialize(
                activity,
                GamebaseConfiguration.newBuilder(PROJECT_ID, APP_CLIENT_VERSION, STORE_CODE)
                        .enablePopup(ENABLE_POPUP)
                        .enableLaunchingStatusPopup(ENABLE_LAUNCHING_STATUS_POPUP)
                        .enableBanPopup(ENABLE_BAN_POPUP)
                        .setDisplayLanguageCode(displayLanguageCode)
                        .build(),
                new GamebaseDataCallback<LaunchingInfo>() {
                    // Maps the launch status code to a play status: 200 to 205 are playable, 300
                    // stops play, and 301 to 304 and every other code ask for re-initialization.
                    // For example, status 303 gives INITIALIZE_AGAIN, so Unity gets code "2" and
                    // initSuccess is not set.
                    @Override
                    public void onCallback(LaunchingInfo data, GamebaseException exception) {
                        if (Gamebase.isSuccess(exception) == true) {
                        	GAME_PLAY_STATUS gameplayStatus = GAME_PLAY_STATUS.PLAYABLE;
                        	String statusMessage = "";
                        	int statusCode = data.getStatus().getCode();

                        	switch (statusCode) {
                                case 200:
                                    gameplayStatus = GAME_PLAY_STATUS.PLAYABLE;
                                    break;

                                case 201:
                                    gameplayStatus = GAME_PLAY_STATUS.PLAYABLE;
                                    Log.d(TAG, "There is a new version of this application.");
                                    break;

                                case 202:
                                case 203:
                                case 204:
                                case 205:
                                    gameplayStatus = GAME_PLAY_STATUS.PLAYABLE;
                                    Log.d(TAG, "You logged in because you are developer.");
                                    break;

                                case 300:
                                    gameplayStatus = GAME_PLAY_STATUS.STOP_PLAYING;
                                    statusMessage = "You have to update this application.";
                                    break;

                                case 301:
                                    gameplayStatus = GAME_PLAY_STATUS.INITIALIZE_AGAIN;
                                    statusMessage = "You are blocked user!";
                                    break;

                                case 302:
                                    gameplayStatus = GAME_PLAY_STATUS.INITIALIZE_AGAIN;
                                    statusMessage = "Game is closed!";
                                    break;

                                case 303:
                                case 304:
                                    gameplayStatus = GAME_PLAY_STATUS.INITIALIZE_AGAIN;
                                    statusMessage = "Under maintenance.";
                                    break;

                                default:
                                    gameplayStatus = GAME_PLAY_STATUS.INITIALIZE_AGAIN;
                                    statusMessage = "Unknown internal error.";
                                    break;
                            }

                            // Only a playable status sets initSuccess to "1", which unlocks the
                            // Login methods. Unity then gets code "1", followed by code "19" from
                            // getCountryCodeOfDevice.
                            if (gameplayStatus.equals(GAME_PLAY_STATUS.PLAYABLE) == true) {
                            	 initSuccess = "1";
                            	 Log.e(TAG, "initSuccess:" + initSuccess);
                            	 Log.e(TAG, "Launching Succeeded");
                            	 try {
                                	 JSONObject json = new JSONObject();
                                	 json.put("code", "1");
                                	 callUnity("GameManager", "PlatformCallBack", json.toString());
                                	 getCountryCodeOfDevice();
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }
                            } else {
                            	 // Unity gets the same code "2" for both STOP_PLAYING and
                            	 // INITIALIZE_AGAIN, so this message alone cannot tell them apart;
                            	 // the status code appears only in the log.
                            	 try {
                                	 JSONObject json = new JSONObject();
                                	 json.put("code", "2");
                                	 callUnity("GameManager", "PlatformCallBack", json.toString());
                                 } catch (JSONException e) {
                                     e.printStackTrace();
                                 }                            
                            	Log.w(TAG, "Launching Failed(" + statusCode + ") : " + statusMessage);
                            		if (gameplayStatus.equals(GAME_PLAY_STATUS.INITIALIZE_AGAIN)) {
                            			// Initialization can be retried.
                            		} else {
                            			// The game can not be played.
                            		}
                            }
                        } else {
                            // A failed initialization only logs the exception; Unity gets no
                            // message and initSuccess is unchanged, so the Login methods keep
                            // re-initializing.
                            UpdateInfo updateInfo = UpdateInfo.from(exception);
                            if (updateInfo != null) {
                                Log.w(TAG, "Launching Exception : " + exception.toJsonString());
                            } else {
                                Log.w(TAG, "Launching Exception : " + exception.toJsonString());
                            }
                        }
                    }
                });
    }
    
    /**
     * Outcome of the launch status switch; only PLAYABLE enables login.
     */
    private enum GAME_PLAY_STATUS {
        PLAYABLE,
        STOP_PLAYING,
        INITIALIZE_AGAIN
    }

    public interface OnLoginWithLastestLoginTypeCallback {
        void onCallback();
    }

    /**
     * Becomes "1" after a playable launch and is never reset to "0" in this class, so later failed
     * launches do not lock login again.
     */
    private String initSuccess = "0";
    /**
     * Shows the terms screen, which then tries last-provider login. Before a playable launch it
     * re-runs initialize instead, and login does not continue on its own, so the caller has to
     * call Login again.
     */
    public void Login() {
    	Log.e(TAG, "initSuccess:" + initSuccess);
    	if(initSuccess.equals("1")) {
    		showTermsView();
    	} else {
    		initialize(mActivity);
    	}
    	
	}
    
    /**
     * Same gate as Login, but goes straight to interactive login with the "google" provider and
     * skips the terms screen.
     */
    public void LoginGoogle() {
    	Log.e(TAG, "initSuccess:" + initSuccess);
    	if(initSuccess.equals("1")) {
    		loginWithIdP("google");
    	} else {
    		initialize(mActivity);
    	}
		
	}
    
    /**
     * Same gate as LoginGoogle, using the "facebook" provider.
     */
    public void LoginFacebook() {
    	Log.e(TAG, "initSuccess:" + initSuccess);
    	if(initSuccess.equals("1")) {
    		loginWithIdP("facebook");
    	} else {
    		initialize(mActivity);
    	}
	}
    
    /**
     * Tries to log in silently with the provider used last time. The provider and whether an
     * access token exists are read before the call, so the fallback below uses the state from
     * before this attempt.
     */
    public void lastProviderLogin() {
        final String lastLoggedInProvider = Gamebase.getLastLoggedInProvider();
        final boolean hasGamebaseAccessToken = Gamebase.getAccessToken() != null;

        Log.d(TAG, "Last Logged in Provider : " + lastLoggedInProvider);

        Gamebase.loginForLastLoggedInProvider(mActivity, new GamebaseDataCallback<AuthToken>() {
            @Override
            public void onCallback(AuthToken data, GamebaseException exception) {
                if (Gamebase.isSuccess(exception) == true) {
                    onLoginWithLastLoggedInProviderSucceeded(data);
                } else {
                    // Codes 110 and 101 count as network errors and re-run this whole method after
                    // 2 seconds. Each further network failure schedules another attempt, with no
                    // limit on the count.
                    if (isNetworkError(exception)) {
                        // Network error: retry after a short delay.
                    		retryWithInterval(new Runnable() {
	                            @Override
	                            public void run() {
	                                lastProviderLogin();
	                            }
                        }, 2);
                    } else if (isBannedUser(exception)) {
                        // Banned user: nothing more is done here.
                    } else {
                        // With both a saved token and a provider, it falls back to interactive
                        // login with that provider. Otherwise Unity gets code "4" with userid "0",
                        // while failures inside loginWithIdP send userid "1".
                        if (hasGamebaseAccessToken == true && lastLoggedInProvider != null) {
                            // Login with last logged in provider.
                            loginWithIdP(lastLoggedInProvider);
                        } else {
                    try {
	           			 JSONObject json = new JSONObject();
	           			 json.put("code", "4");
	           			 json.put("userid", "0");
	           			callUnity("GameManager", "PlatformCallBack",json.toString());
	           		} catch (JSONException e) {
	           			e.printStackTrace();
	           		}
                        }
                    }
                }
            }
        });
    }

    /**
     * Interactive login with the named provider. Success goes through onLoginWithIdPSucceeded to
     * onLoginSucceeded, and network errors retry the same provider after 2 seconds. Ban errors
     * stop here, and any other error reaches onLoginFailed.
     */
    public void loginWithIdP(final String provider) {
        Log.d(TAG, "Login with provider : " + provider);

        // Login with IdP(Identity Provider).
        Gamebase.login(mActivity, provider, null, new GamebaseDataCallback<AuthToken>() {
            @Override
            public void onCallback(AuthToken data, GamebaseException exception) {
                if (Gamebase.isSuccess(exception) == true) {
                    onLoginWithIdPSucceeded(provider, data);
                } else {
                    if (isNetworkError(exception)) {
                        // Network error: retry after a short delay.
                        retryWithInterval(new Runnable() {
                            @Override
                            public void run() {
                                loginWithIdP(provider);
                             
                            }
                        }, 2);
                    } else if (isBannedUser(exception)) {
                        // Banned user.
                        BanInfo.from(exception);
                    } else {
                        // Error 3009 only adds a log of the detail message; like every other
                        // non-network, non-ban error it still goes to onLoginFailed.
                        if (exception.getCode() == 3009) {
                            Log.d(TAG, "login Fail: " +exception.getDetailMessage());
                        }
                        onLoginFailed(exception);
                    }
                }
            }
        });
    }

    /**
     * Treats error codes 110 and 101 as network failures; both login methods retry on these
     * instead of reporting to Unity.
     */
    private boolean isNetworkError(GamebaseException exception) {
        int errorCode = exception.getCode();
        return errorCode == 110 || errorCode == 101;
    }

    /**
     * Error code 7 is treated as a banned user; both login methods then stop without telling
     * Unity.
     */
    private boolean isBannedUser(GamebaseException exception) {
        return exception.getCode() == 7;
    }

    /**
     * Runs the task on a new background thread after intervalSecond seconds; for example, 2 gives
     * a 2000 ms sleep. The task runs on that thread, not the UI thread, and an interrupt during
     * the sleep drops it silently.
     */
    private void retryWithInterval(final Runnable runnable, final int intervalSecond) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(intervalSecond * 1000);
                    runnable.run();
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    /**
     * Logs the provider and hands the token to the shared success path.
     */
    private void onLoginWithLastLoggedInProviderSucceeded(AuthToken data) {
        Log.d(TAG, "Login with Last Logged In Provider Success");
        Log.i(TAG, "LastLoggedInProvider : " + Gamebase.getLastLoggedInProvider());

        onLoginSucceeded(data);
    }

    /**
     * Logs the provider user id and profile, printing the profile as "null" when the SDK returns
     * none, then continues with onLoginSucceeded.
     */
    private void onLoginWithIdPSucceeded(String idpName, AuthToken data) {
        Log.d(TAG, "Login with IdP(" + idpName + ") Success");
        Log.i(TAG, idpName + " User Id : " + Gamebase.getAuthProviderUserID(idpName));

        AuthProviderProfile authProviderProfile = Gamebase.getAuthProviderProfile(idpName);
        Log.i(TAG, idpName + " Profile : " +
                (authProviderProfile != null ? authProviderProfile.toJsonString() : "null"));

        onLoginSucceeded(data);
    }

    /**
     * Reports code "4" with userid "1" to Unity; the exception itself is not passed on.
     */
    private void onLoginFailed(GamebaseException exception) {
    	 try {
    		 JSONObject json = new JSONObject();
    		 json.put("code", "4");
    		 json.put("userid", "1");
    		 callUnity("GameManager", "PlatformCallBack",json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Sends code "3" with the Gamebase user id as both userid and account, an empty email, and the
     * access token, then registers for push. Every successful login path ends here, so push
     * registration repeats on each login.
     */
    public void onLoginSucceeded(AuthToken data) {
        // Success login!!!!
        Log.i(TAG, "Gamebase User Id : " + data.getUserId());
        Log.i(TAG, "LastLoggedInProvider : " + Gamebase.getLastLoggedInProvider());
        Log.d(TAG, "--------------------------------------");
        
    	 try {
    		 JSONObject json = new JSONObject();
    		 json.put("code", "3");
    		 json.put("userid", data.getUserId());
    		 json.put("email", "");
    		 json.put("account", data.getUserId());
    		 json.put("token", data.getAccessToken());
    		 callUnity("GameManager", "PlatformCallBack",json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
        registerPush();
    }
    
    /**
     * Unity gets code "7" only when logout succeeds; a failed logout sends nothing.
     */
    public void logout(){
    	 Gamebase.logout(mActivity, new GamebaseCallback() {
             @Override
             public void onCallback(GamebaseException exception) {
                 if (Gamebase.isSuccess(exception) == true) {
                	 try {
                		 JSONObject json = new JSONObject();
                		 json.put("code", "7");
                		 callUnity("GameManager", "PlatformCallBack",json.toString());
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
                 }
             }
         });
	}
	
	/**
	 * Starts account withdrawal; the outcome is not reported to Unity.
	 */
	public void withdraw(){
		Gamebase.withdraw(mActivity, new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) {
                Gamebase.isSuccess(exception);
            }
        });
	}
	
	/**
	 * Starts a store purchase of marketItemId with userPayload attached. On success, Unity's
	 * PaySuccessBack gets code "17" with the receipt fields. On failure, only error 4002 sends
	 * code "18" to PlatformCallBack; other errors send nothing.
	 */
	public void requestPurchase(String marketItemId,final String userPayload){
        Gamebase.Purchase.requestPurchase(
                mActivity,
                marketItemId,
                userPayload,
                new GamebaseDataCallback<PurchasableReceipt>() {
                    @Override
                    public void onCallback(PurchasableReceipt data, GamebaseException exception) {
                        if (Gamebase.isSuccess(exception) == true) {
                            Log.e(TAG, "支付成功");
                            try {
	           		    		 JSONObject json = new JSONObject();
	           		    		 json.put("code", "17");
	           		    		 json.put("userId", data.userId);
	           		    		 json.put("marketItemId", STORE_CODE);
	           		    		 json.put("paymentSeq", data.paymentSeq);
	           		    		 json.put("purchaseToken", data.purchaseToken);
	           		    		 json.put("gamebaseProductId", data.gamebaseProductId);
	           		    		 json.put("payload", data.payload);
	           		    		 callUnity("GameManager", "PaySuccessBack", json.toString());
	           		    	} catch (JSONException e) {
	           		    		e.printStackTrace();
	           		    	}
                        } else {
                            if (exception.getCode() == 4002) {
                            	 try {
 	           		    		 JSONObject json = new JSONObject();
 	           		    		 json.put("code", "18");
 	           		    		 callUnity("GameManager", "PlatformCallBack",json.toString());
 	           		    	} catch (JSONException e) {
 	           		    		e.printStackTrace();
 	           		    	}
                            }
                        }
                    }
                });
    }
	
	/**
	 * Fetches the purchasable items but only logs a failure; the list itself is not forwarded to
	 * Unity.
	 */
	public void requestItemList(){
        Gamebase.Purchase.requestItemListPurchasable(
                mActivity,
                new GamebaseDataCallback<List<PurchasableItem>>() {
                    @Override
                    public void onCallback(List<PurchasableItem> purchasableItemList, GamebaseException exception) {
                        if (!Gamebase.isSuccess(exception)) {
                            Log.w(TAG, "Request item list failed : " + exception.toString());
                        }
                    }
                });
    }
    
    /**
     * Fetches receipts not yet consumed and sends each one to PaySuccessBack as code "17", in the
     * same shape as requestPurchase, so Unity handles them like new purchases. An empty list sends
     * nothing.
     */
    public void requestNotConsumedItems(){
		Gamebase.Purchase.requestItemListOfNotConsumed(
				mActivity,
                new GamebaseDataCallback<List<PurchasableReceipt>>() {
                    @Override
                    public void onCallback(List<PurchasableReceipt> purchasableItemList, GamebaseException exception) {
                        if (Gamebase.isSuccess(exception) == true) {
                            for (PurchasableReceipt item : purchasableItemList) {
                            	 try {
     	           		    		 JSONObject json = new JSONObject();
     	           		    		 json.put("code", "17");
     	           		    		 json.put("userId", item.userId);
     	           		    		 json.put("marketItemId", STORE_CODE);
     	           		    		 json.put("paymentSeq", item.paymentSeq);
     	           		    		 json.put("purchaseToken", item.purchaseToken);
     	           		    		 json.put("gamebaseProductId", item.gamebaseProductId);
     	           		    		 json.put("payload", item.payload);
     	           		    		 callUnity("GameManager", "PaySuccessBack",json.toString());
     	           		    	} catch (JSONException e) {
     	           		    		e.printStackTrace();
     	           		    	}
                            }
                        } else {
                            Log.w(TAG, "Request purchases failed : " + exception.toString());
                        }
                    }
                });
	}
    
    /**
     * Fetches activated purchases and only logs a failure; the receipts are not forwarded to
     * Unity.
     */
    public void requestSubscriptions(){
		Gamebase.Purchase.requestActivatedPurchases(
                mActivity,
                new GamebaseDataCallback<List<PurchasableReceipt>>() {
                    @Override
                    public void onCallback(List<PurchasableReceipt> purchasableReceiptList, GamebaseException exception) {
                        if (!Gamebase.isSuccess(exception)) {
                            Log.w(TAG, "Request purchases failed : " + exception.toString());
                        }
                    }
                });
	}

    /**
     * Registers for push with push and ad agreement enabled. It starts from the current
     * notification options, then enables foreground display and badges at priority 1. The result
     * is only logged.
     */
    public void registerPush() {
        PushConfiguration pushConfiguration = PushConfiguration.newBuilder()
                .enablePush(true)
                .enableAdAgreement(true)
                .build();

        GamebaseNotificationOptions notificationOptions = GamebaseNotificationOptions.newBuilder(
                Gamebase.Push.getNotificationOptions(mActivity))
                .enableForeground(true)
                .enableBadge(true)
                .setPriority(1)
                .build();

        Gamebase.Push.registerPush(mActivity, pushConfiguration, notificationOptions, new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) {
                if (Gamebase.isSuccess(exception) == true) {
                	Log.e(TAG, "registerPush successs");

                } else {
                    Log.e(TAG, "registerPush failed:"+exception.getMessage());
                }
            }
        });
    }
    
    /**
     * Shows image notices with the default configuration. The first callback ignores the close
     * result; the second logs the payload of a clicked notice.
     */
    public void showImageNotices() {
        ImageNoticeConfiguration imageNoticeConfiguration = ImageNoticeConfiguration.newBuilder().build();

        Gamebase.ImageNotice.showImageNotices(
                mActivity,
                imageNoticeConfiguration,
                new GamebaseCallback() {
                    @Override
                    public void onCallback(GamebaseException exception) {
                    }
                },
                new GamebaseDataCallback<String>() {
                    @Override
                    public void onCallback(String data, GamebaseException exception) {
                        if (Gamebase.isSuccess(exception) == true) {
                            Log.i(TAG, "Clicked Image Notice Payload: " + data);
                            if (data.equalsIgnoreCase("mygame://some_custom_scheme") == true) {
                                // user click event for custom scheme.
                            }
                        }
                    }
                });
    }
    
    /**
     * Opens url in the SDK's web view on the stored activity; requestContactURL also uses it to
     * open the contact page.
     */
    public void showWebView(String url) {
        Gamebase.WebView.showWebView(
                mActivity,
                url);
    }
    
    /**
     * A null userName leaves the contact user name unset. On success the returned URL is opened in
     * the Gamebase web view.
     */
    public void requestContactURL(String userName){
    	   ContactConfiguration.Builder builder = ContactConfiguration.newBuilder();
    	   if(userName != null){
               builder.setUserName(userName);
    	   }
           Gamebase.Contact.requestContactURL(builder.build(), new GamebaseDataCallback<String>() {
               @Override
               public void onCallback(String url, GamebaseException exception) {
            	   // A failed request shows nothing and tells Unity nothing.
            	   if (Gamebase.isSuccess(exception) == true) {
            	       showWebView(url);
            	   }
               }
           });
    }
    
    /**
     * Opens the contact screen directly, with the same optional user name as requestContactURL;
     * its result is ignored.
     */
    public void openContact(String userName){
 	   ContactConfiguration.Builder builder = ContactConfiguration.newBuilder();
 	   if(userName != null){
            builder.setUserName(userName);
 	   }
        Gamebase.Contact.openContact(mActivity, builder.build(), new GamebaseCallback() {
            @Override
            public void onCallback(GamebaseException exception) { 
            }
        });
    }
    
   /**
    * Shows the terms screen, then always tries last-provider login, whether the callback reports
    * success or failure.
    */
   public void showTermsView() {
	   Log.e(TAG, "show showTermsView");
        Gamebase.Terms.showTermsView(mActivity, new GamebaseDataCallback<GamebaseDataContainer>() {
            @Override
            public void onCallback(GamebaseDataContainer gamebaseDataContainer, GamebaseException exception) {
            	Log.e(TAG, "show showTermsView success");
              lastProviderLogin();
            }
        });
    }
    
    /**
     * Reads the device country code synchronously and sends it to Unity as code "19" in the
     * serviceFlag field.
     */
    public void getCountryCodeOfDevice() {
        String countryCode = Gamebase.getCountryCodeOfDevice();
        Log.e(TAG, "getCountryCodeOfDevice"+countryCode);
        try {
   		 JSONObject json = new JSONObject();
   		 json.put("code", "19");
   		 json.put("serviceFlag", countryCode);
   		callUnity("GameManager", "PlatformCallBack",json.toString());
   	} catch (JSONException e) {
   		e.printStackTrace();
   	}
    }
    
    /**
     * Calls the static UnityPlayer.UnitySendMessage by reflection, so this class has no
     * compile-time dependency on Unity. It returns false when the class or method is missing or
     * the call throws. Every caller here ignores the result, so a failed delivery goes unnoticed.
     */
    boolean callUnity(String gameObjectName,String functionName,String message) {
    	try{
			Class<?> objClass = Class.forName("com.unity3d.player.UnityPlayer");
			Method method = objClass.getMethod("UnitySendMessage", 
					 new Class<?>[]{String.class,String.class,String.class});

			// The receiver argument is ignored when invoking a static method, so passing the Class
			// object works.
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
        
}
