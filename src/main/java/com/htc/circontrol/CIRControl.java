/*
 * Connects to a separate IR service, sends it commands and passes its replies on to a Handler
 * supplied by the caller. start() starts the service and binds to it. When onServiceConnected
 * runs, it wraps the binder in a Messenger, sends a register message and posts MSG_RET_STARTED to
 * the caller's handler. Each command method requires a non-null context and a bound connection. It
 * attaches a fresh random UUID under KEY_RESULT_ID and sends the command with replyTo set to this
 * object's own messenger. It returns that UUID, or null if nothing was sent. Replies arrive in
 * IncomingHandler and are reposted to the caller's Handler with what, data, arg1 and arg2
 * unchanged. stop() unregisters, unbinds and then stops the service.
 */
package com.htc.circontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.htc.htcircontrol.HtcIrData;

import java.util.UUID;

/**
 * Connection state is shared between the ServiceConnection callbacks and the command methods. Each
 * public command method checks mContext and mIsBound before building a message, and
 * sendMessageToService checks mIsBound again.
 */
public class CIRControl {
	
	/**
	 * Set only when the constructor gets a non-null context, so with a null context every public
	 * method logs and returns early or returns null.
	 */
	private Context 				mContext = null;
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected, so it is non-null only
	 * while a connection is live.
	 */
	private Messenger 				mService = null;
	/**
	 * bindService does not set this flag; only the connection callback does. A command issued
	 * right after start() returns null until onServiceConnected has run.
	 */
	private boolean 				mIsBound = false;
	private boolean 				mBindCalled = false;	// bindService called and not unbound yet
	/**
	 * When this is null, replies from the service and the STARTED notice are logged and dropped.
	 */
	private Handler 				mHandler = null;	// used to pass results to the UI
	
	// Package and class of the CIR service
	final static String 			CIRSERVICE_PACKAGE = "com.htc.cirmodule";
	/**
	 * startCIRService, stopCIRService and doBindService all build their Intent from this same
	 * package and class pair.
	 */
	final static String 			CIRSERVICE_CLASS = "com.htc.cirmodule.CIRControlService";
	
	/************************************* Command Sending definitions **************************************************************/
	public static final int			MSG_CMD_REGISTER_CLIENT = 1;						// To register client, used in: (C -> S)
	public static final int 		MSG_CMD_UNREGISTER_CLIENT = 2;						// To unregister client, used in: (C -> S)
	public static final int 		MSG_CMD_LEARN_IR = 3;								// To indicate that we want to learn IR, used in: (C -> S)
	public static final int			MSG_CMD_TRANSMIT_IR = 4;							// To transmit IR code, used in: (C -> S)
	public static final int 		MSG_CMD_GET_FW_VER = 6;								// To get firmware version, used in: (C -> S)
	/**
	 * RESET and CANCEL go out with no payload beyond the result UUID that sendCommand adds.
	 */
	public static final int 		MSG_CMD_RESET = 7;		
	public static final int			MSG_CMD_CANCEL = 8;
	public static final int 		MSG_CMD_DISCARD = 9;								// To discard a command, used in: (C -> S)
	
	/**
	 * Reply codes are numbered apart from the MSG_CMD_* codes. For example, a learn request goes
	 * out as 3 and its result comes back as 1. IncomingHandler and the caller's Handler switch on
	 * these values.
	 */
	public static final int 		MSG_RET_LEARN_IR = 1;                // The return value passed to UI	
	public static final int 		MSG_RET_TRANSMIT_IR = 2;             // The return value passed to UI	
	public static final int 		MSG_RET_GET_FW_VER = 4;              // The return value passed to UI	
	public static final int 		MSG_RET_RESET = 5;	
    public static final int			MSG_RET_CANCEL = 6;
    public static final int 		MSG_RET_DISCARD = 7;
    /**
     * Posted locally by onServiceConnected rather than received from the service; IncomingHandler
     * has no case for this value.
     */
    public static final int 		MSG_RET_STARTED = 8;
    
	/**
	 * Used as arg1 of the locally posted STARTED message. For replies from the service, arg1 is
	 * passed through as received.
	 */
	public static final int 		MSG_ARG_NORMAL = 0;       			
	public static final int 		MSG_ARG_DROPPABLE = 1;
	
	/************************************ Error Messages **************************************************************/
    public static final int 		ERR_NONE 					= 0;                 
    /**
     * These codes reach the caller's Handler as arg2, because sendMessageToUI puts its errorCode
     * parameter there. The STARTED message always carries ERR_NONE.
     */
    public static final int 		ERR_UNKNOWN 				= 1;                  
    public static final int 		ERR_CMD_FAILED 				= 2;                  
    public static final int 		ERR_HW_BUSY 				= 3;                 
    public static final int 		ERR_IO_ERROR 				= 4;  
    public static final int 		ERR_CMD_DROPPED             = 5;
    
    /**
     * Values 16 to 26 and 32 equal the hex CIR_* status codes in HtcIrInterface (0x10 to 0x1A and
     * 0x20).
     */
    public static final int	ERR_TTY_SETUP_ERROR		= 16;
    public static final int ERR_TTY_WRITE_ERROR		= 17;
    public static final int	ERR_TTY_READ_ERROR		= 18;
    public static final int ERR_INVALID_VALUE		= 19;
    public static final int	ERR_LEARNING_TIMEOUT	= 20;
    public static final int	ERR_CANCEL_FAIL			= 21;
    public static final int ERR_CHECKSUM_ERROR		= 22;
    public static final int ERR_OUT_OF_FREQ			= 23;
    public static final int ERR_CANCEL	    		= 24;
    public static final int ERR_PULSE_ERROR 		= 25;
    public static final int ERR_PIPE_ERROR	    	= 26;
    public static final int ERR_OBJ_ERROR	        = 32;
    
    /************************************ Keys for session transaction  **************************************************/
    
    public static final String 		KEY_COMMAND = "Command";
    public static final String 		KEY_CMD_RESULT = "Result";
    /**
     * Put on every message this class sends, including the register message, but not on the
     * unregister message.
     */
    public static final String 		KEY_RESULT_ID = "RID";
    public static final String 		KEY_DISCARD_ID = "DCID";
    
    /**
     * Holds the boolean drop argument of transmitIRCmd; KEY_TIMEOUT holds learnIRCmd's timeout as
     * an int.
     */
    public static final String 		KEY_DROPPABLE = "Drop";
    public static final String 		KEY_TIMEOUT = "Timeout";
    
	/*********************************************************************************************************************/
    
	private String 					TAG_DEBUG = "CIRControl";
	/*********************************************************************************************************************/
	
	public CIRControl(Context context, Handler handler) {		
				
        // With a null context, the handler is not stored either, even if one is given.
        if(context != null) {

        	mContext = context;		
			mHandler = handler;		
        }				
		
	}
	/**************************************************************************************
	 * Incoming message handler from CIRControlService.java
	 * 
	 **************************************************************************************/
	private final Messenger mMessenger = new Messenger(new IncomingHandler());	
    /**
     * The no-argument Handler constructor ties this handler to the Looper of the thread that
     * builds CIRControl, so the object must be created on a thread that has a Looper.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {         	
               // Every result of a command is forwarded to the UI. Other codes go to super.
               switch (msg.what) {

                   // Each case logs the code and reposts it with its data bundle and both args
                   // unchanged, so the caller sees the service's own arg1 and its ERR_* code in
                   // arg2.
                   case MSG_RET_LEARN_IR:
                	
                	   Log.w(TAG_DEBUG, "Got <MSG_RET_LEARN_IR>");                	                	  
                	   sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);                	 
                	   break;
                	   
                   case MSG_RET_TRANSMIT_IR:                	   
                	   
                       Log.w(TAG_DEBUG, "Got <MSG_RET_TRANSMIT_IR>");                  
                       sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);
                       break;
                	   
                   case MSG_RET_CANCEL:                	   
                	
                       Log.w(TAG_DEBUG, "Got <MSG_RET_CANCEL>");                	               	
                       sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);                	                	 
                       break;                	                	                	
                   
                   case MSG_RET_GET_FW_VER:

                       Log.w(TAG_DEBUG, "Got <MSG_RET_GET_FW_VER>");
                       sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);
                       break;

                   case MSG_RET_RESET:

                       Log.w(TAG_DEBUG, "Got <MSG_RET_RESET>");
                       sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);
                       break;

                   case MSG_RET_DISCARD:                	          	
                       Log.w(TAG_DEBUG, "Got <MSG_RET_DISCARD>"); 
                   
                       sendMessageToUI(msg.what, msg.getData(), msg.arg1, msg.arg2);
                                     
                   default:
                       // Base Handler.handleMessage does nothing, so unlisted codes such as
                       // MSG_RET_STARTED are ignored here.
                       super.handleMessage(msg);
               }
        }
    }
	/*********************************************************************************************************************/
	
	/**
	 * Class for interacting with the main interface of the service.
	 *****/
    private ServiceConnection mConnection = new ServiceConnection() {
    	
        public void onServiceConnected(ComponentName className,IBinder service) {	        	    	    
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with our
            // service through a Messenger wrapping the raw binder.
            mService = new Messenger(service);
                        
            /*** Send register client message ****/            
            Log.w(TAG_DEBUG, "onServiceConnected register client");
            // This must come before the register send, because sendMessageToService refuses to
            // send while mIsBound is false; in the other order the registration would be dropped.
            mIsBound = true;                        
            Bundle data = new Bundle();
            // The register message gets its own random UUID. That UUID is not kept or returned
            // anywhere.
            data.putSerializable(KEY_RESULT_ID, UUID.randomUUID());
            sendMessageToService(MSG_CMD_REGISTER_CLIENT, data);             
            // Posted after the register attempt, with no data, arg1 MSG_ARG_NORMAL and arg2
            // ERR_NONE; this is the caller's cue that commands will now be accepted.
            sendMessageToUI(MSG_RET_STARTED, null, MSG_ARG_NORMAL, ERR_NONE);            
           
        }
        // No message is posted to the caller here. mBindCalled stays true, so a later stop() still
        // reaches unbindService through the else branch of doUnbindService.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.            

                Log.w(TAG_DEBUG, "onServiceDisconnected");	            
                mService = null;
                mIsBound = false;      

        }

		
    };
    /*********************************************************************************************************************/
	
    public boolean isStarted() {
        
    	// False right after start() returns; it becomes true only once onServiceConnected has run,
    	// and false again on disconnect or unbind.
    	return mIsBound;
    }
	
    public void start() {                    
        
    	// Starting and binding are asynchronous, so this method returns before a connection
    	// exists; completion is signalled by MSG_RET_STARTED.
    	if((mContext == null) || (mIsBound == true))  {
    		
    		Log.e(TAG_DEBUG, "Cannot start because null context or is bound already!");
    		return;
    	}
    	
		/* start the service */		
		startCIRService();
		/* bind to the service */
		doBindService();		
    }
    
    /**
     * Unbinding comes first so the unregister message is sent while mService is still usable.
     * stopService then lets the service end, since no auto-create binding from this client
     * remains.
     */
    public void stop() {				
    	    	    	    	
    	if(mContext == null) {
    		
    		Log.e(TAG_DEBUG, "Cannot stop because null context!");
    		return;    		
    	}			
    	/* call unbind service */
    	doUnbindService();    	 
        
    	/* stop the service */
        stopCIRService();                	  
    }
    
    /**
     * Returns the request UUID, not the version. The version comes to the Handler in
     * MSG_RET_GET_FW_VER under KEY_CMD_RESULT.
     */
    public UUID getFirmwareVersion() {
	     
	     if((mContext != null) && (mIsBound == true)) {		     								 		     		     	 		     		     				
	    	 Log.w(TAG_DEBUG, "getFirmwareVersion");	    	  	
	    	 return sendCommand(MSG_CMD_GET_FW_VER);	    	
	     } 	 
	     else {	    		    	 
	    	 Log.e(TAG_DEBUG, "Cannot getFirmwareVersion because null context or not bound yet!");
	     }
	     
	     return null;
		 
    }
    
    public UUID cancelCommand() {
    	    	
   	    if((mContext != null) && (mIsBound == true)) {		     								 		     		     	 		     		     				
	    	 // This is the same monitor that transmitIRCmd and learnIRCmd lock, so these three
	    	 // build and send their messages one at a time. getFirmwareVersion, reset and
	    	 // discardCommand do not take the lock.
	    	 synchronized (this) {
	    	
	    		Log.w(TAG_DEBUG, "cancelCommand");
	    		return sendCommand(MSG_CMD_CANCEL);	    		    				    	
	    	}
	     } 	 	    	     
    	 else {	    		    	 
    		 Log.e(TAG_DEBUG, "Cannot cancelCommand because null context or not bound yet!");
    		 return null;
	     } 		 
   }

    /**
     * The id to discard goes to the service under KEY_DISCARD_ID, beside a fresh UUID under
     * KEY_RESULT_ID.
     */
    public UUID discardCommand(UUID id) {
	     if((mContext != null) && (mIsBound == true)) {		     								 		     		     	 		     		     				
	    	 Log.w(TAG_DEBUG, "discardCommand");	    	    		
	    	 Bundle data = new Bundle();
	    	 data.putSerializable(KEY_DISCARD_ID, id);
	    	 // sendCommand adds a new result UUID to this same bundle, so the service gets both
	    	 // ids. The value returned is the new UUID, not id.
	    	 return sendCommand(MSG_CMD_DISCARD, data);	    	
	     } 	 
	     else {	    		    	 
	    	 Log.e(TAG_DEBUG, "Cannot discardCommand because null context or not bound yet!");
	     } 
	     
	     return null;
    }
    
    public UUID reset() {

	     if((mContext != null) && (mIsBound == true)) {		         	    		     		     		     		    	    		    		 
	    	 Log.w(TAG_DEBUG, "reset");
	    	 return sendCommand(MSG_CMD_RESET);	    	
	     } 	 
	     else {	    		    	 
	    	 Log.e(TAG_DEBUG, "Cannot reset because null context or not bound yet!");
	     }
	     
	     return null;
    }
            
    /**
     * Caller must have checked mIsBound. Returns null if the send fails.
     */
    private UUID sendCommand(int command) {

            // A fresh bundle is needed on each call because the two-argument overload writes
            // KEY_RESULT_ID into it.
            return sendCommand(command, new Bundle());
    }

    private UUID sendCommand(int command, Bundle data) {
    		
            // A new UUID is made for each command and returned only if the send succeeded, so a
            // null return means the message never left this object.
            UUID unique = UUID.randomUUID();
            data.putSerializable(KEY_RESULT_ID, unique);
            Log.w(TAG_DEBUG, "Control(L&S): UUID=" + unique);
            Log.w(TAG_DEBUG, "sendCommand: " + command);
            return sendMessageToService(command, data) ? unique : null;
    }
    
    public UUID transmitIRCmd(HtcIrData ir, boolean drop) {
    	
	        // ir is dereferenced by the log line below, so a null ir throws NullPointerException
	        // instead of returning null.
	        if((mContext != null) && (mIsBound == true)) {
		    	  synchronized (this) {
		    		
		              Bundle data = new Bundle(); 		              
		              // <todo> check fields also
		              data.putSerializable(KEY_COMMAND, ir);
		              UUID unique = UUID.randomUUID();
		              data.putSerializable(KEY_RESULT_ID, unique);		             
		              Log.w(TAG_DEBUG, "Control(L&S): UUID=" + unique);
		              Log.w(TAG_DEBUG,"transmitIRCmd: drop=" + drop + " {" + ir.getRepeatCount() + " and " + ir.getFrequency() + " and " + ir.getFrame().length + "}");
		              data.putBoolean(KEY_DROPPABLE, drop);		                		                
		              return sendMessageToService(MSG_CMD_TRANSMIT_IR, data) ? unique : null;
		    	  }
	         }	         	        	         
	         else {	            	          
	        	 Log.e(TAG_DEBUG, "Cannot transmitIRCmd because null context or not bound yet!");
	        	 return null;
	         } 	      		    
    }
    
    public UUID learnIRCmd(int timeoutInSec) {
    	
    	// Checked before the context and bound test, so even an unbound instance throws for values
    	// above 120; 120 itself is accepted.
    	if(timeoutInSec>120) {
    		
    		 throw new IllegalArgumentException("timeout value is not less than 120 seconds");
    	}   	
    	
    	if((mContext != null) && (mIsBound == true)) {
	    	  synchronized (this) {
	
	              Bundle data = new Bundle(); 		                             
	              UUID unique = UUID.randomUUID();
	              data.putSerializable(KEY_RESULT_ID, unique);             
	              // The timeout in seconds is passed to the service unchanged.
	              data.putInt(KEY_TIMEOUT, timeoutInSec);
	              
	              Log.w(TAG_DEBUG, "Control(R): UUID=" + unique + " timeout: " + timeoutInSec);

	              return sendMessageToService(MSG_CMD_LEARN_IR, data) ? unique : null;
	          }
         } 
         else {	    
        	 
        	 Log.e(TAG_DEBUG, "Cannot learnIRCmd because null context or not bound yet!");
        	 return null;
         }     	                    	    	
    }
    
    /**
     * Explicit component from CIRSERVICE_PACKAGE/CLASS. startService keeps the service running
     * independently of the binding until stopCIRService.
     */
    private void startCIRService() {
    
    	Intent intent = new Intent();
    	intent.setClassName(CIRSERVICE_PACKAGE, CIRSERVICE_CLASS);
    	Log.w(TAG_DEBUG, "StartCIRService");
    	mContext.startService(intent);    			
    }
    
    private void stopCIRService() {

    	Intent intent = new Intent();
    	intent.setClassName(CIRSERVICE_PACKAGE, CIRSERVICE_CLASS);
    	Log.w(TAG_DEBUG, "StopCIRService");
    	// Matches startCIRService's explicit component so the same service is stopped.
    	mContext.stopService(intent); 	
    }
    
    /**
     * Returns false if the message was not sent: unbound, null mService or RemoteException.
     */
    private boolean sendMessageToService(int command, Bundle data) {
    	
    	// Both mIsBound and a non-null mService are required, because a disconnect clears them in
    	// separate steps.
    	if(mIsBound == true) {
    		  		    		
            if(mService != null) {    
            	 
                try {
                	  Message msg = Message.obtain(null, command);
                	  
                      if(data != null) {
                    	     
                      	 msg.setData(data); 
                      }
                	  
                      // The service's replies come back through this messenger into
                      // IncomingHandler.
                      msg.replyTo = mMessenger;                      	                      
                              
                      Log.w(TAG_DEBUG, "sendMessageToService: " + command);
                      mService.send(msg);	                    
                      // True means the message was handed to the binder, not that the service has
                      // acted on it.
                      return true;
                } 
                catch (RemoteException e) {
                      
                    // After the stack trace, control falls to return false, so the calling command
                    // method returns null.
                    e.printStackTrace();
                }               
            }
            else {
                
                Log.e(TAG_DEBUG, "sendMessageToService: mService null");            	
            }                    	            
    	}
        else {
            
        	Log.e(TAG_DEBUG, "sendMessageToService: mIsBound false");
        }
        return false;
    }   
   
    private void sendMessageToUI(int command, Bundle data, int arg1, int errorCode) {
        
    	if(mHandler != null) {    		    		
    		
    		// arg1 and errorCode become the message's arg1 and arg2. When data is null the message
    		// keeps an empty bundle.
    		Message msg = Message.obtain(null, command, arg1, errorCode);
    		
        	if(data != null) {
        		
        		msg.setData(data);        		        		
        	}        	
    		Log.w(TAG_DEBUG, "sendMessageToUI: " + command + " and " + arg1 + " and " + errorCode);    
            mHandler.sendMessage(msg);                        
    	}
    	else {
    		
            Log.e(TAG_DEBUG, "sendMessageToUI: mHandler null");    		
    	}
    }
	
    void doBindService() {
    	
        // Establish a connection with the service. We use an explicit
	    // class name because we want a specific service implementation.
	    if(mContext == null) {
	    	
	    	//null can't be passed!
	    	return;
	    }

	    Intent intent = new Intent();

		/* for start service */ 
	   	intent.setClassName(CIRSERVICE_PACKAGE, CIRSERVICE_CLASS); 	   	

		Log.w(TAG_DEBUG, "doBindService");
	    // The connection result arrives later in mConnection. BIND_AUTO_CREATE creates the service
	    // if it is not already running.
	    mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    // Recorded whether or not a connection ever arrives, so doUnbindService knows there is a
	    // binding to release.
	    mBindCalled = true;

	 }

	 /**
	  * Unregisters only when connected. Unbinds whenever bindService was called, also before the
	  * connection arrives and after the service process died.
	  */
	 void doUnbindService() {   		
				 
		 // Only a live connection gets the unregister message, which carries replyTo but no
		 // KEY_RESULT_ID.
		 if (mIsBound) {
			
		     if (mService != null) {		    	 			    	 
		            try {		            						
		            	
		            	 //Send MSG_CMD_UNREGISTER_CLIENT
		            	 Message msg = Message.obtain(null, MSG_CMD_UNREGISTER_CLIENT);
		            	 msg.replyTo = mMessenger;
		            	 Log.w(TAG_DEBUG, "doUnbindService: send unregister");	        
		            	 mService.send(msg);		            	           	                
		            } 
		            catch (RemoteException e) {
		            	
		                e.printStackTrace();
		            }	            
		        }
		     else {
		    	 
		    	 Log.w(TAG_DEBUG, "doUnbindService: mService null");
		     }
		     
		     // unbindService does not call onServiceDisconnected, so mIsBound has to be cleared
		     // here by hand.
		     mContext.unbindService(mConnection);
		     mIsBound = false;
		  }
		  else { 
			  
			  Log.e(TAG_DEBUG, "doUnbindService: mIsBound false");
			  if (mBindCalled) {
				  mContext.unbindService(mConnection);
			  }
		  }		
		  // Cleared so a second call does not call unbindService again on a connection that is no
		  // longer registered, which Android rejects with an IllegalArgumentException.
		  mBindCalled = false;
	}

 }
