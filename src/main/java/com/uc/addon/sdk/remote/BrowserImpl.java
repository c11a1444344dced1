/*
 * Routes requests from the host app to add-on code. `request` compares the request id against a
 * chain of decoded constant strings. For each match it reads the add-on id from the bundle,
 * rebuilds and checks a typed argument object, and hands an event to that add-on's receiver.
 * Receivers and extensions are created on first use by loading the class named by the add-on id
 * through reflection, attached to the context and browser passed to `init`, and cached in maps
 * that later requests reuse. `init` must run first, or new instances are attached to null.
 * `sendDisconnect` is the only outgoing request here.
 */
package com.uc.addon.sdk.remote;

import android.content.Context;
import android.os.Bundle;

import com.uc.addon.sdk.remote.protocol.BaseArg;
import com.uc.addon.sdk.remote.protocol.DebugUtil;
import com.uc.addon.sdk.remote.protocol.DisConnectBrowserArg;
import com.uc.addon.sdk.remote.protocol.DownloadEventArg;
import com.uc.addon.sdk.remote.protocol.IApp;
import com.uc.addon.sdk.remote.protocol.IValueCallback;
import com.uc.addon.sdk.remote.protocol.JSExtensionCallbackArg;
import com.uc.addon.sdk.remote.protocol.MemoryEventArg;
import com.uc.addon.sdk.remote.protocol.PageFinishEventArg;
import com.uc.addon.sdk.remote.protocol.PageStartEventArg;
import com.uc.addon.sdk.remote.protocol.TabCreateEventArg;
import com.uc.addon.sdk.remote.protocol.TabRemoteEventArg;
import com.uc.addon.sdk.remote.protocol.TranslateEventArg;
import com.uc.addon.sdk.remote.protocol.ViewFileArg;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Subclass of `RequestSender`; the `IApp` given to the constructor goes to it, and
 * `sendDisconnect` relies on its `sendRequest`.
 */
public class BrowserImpl extends RequestSender {
	private Context context;
	/**
	 * Stored by `init`, together with `context`, and handed to every extension and receiver this
	 * class attaches.
	 */
	private Browser browser;
	/**
	 * Cache of receivers keyed by add-on id, which is also their class name. Only successfully
	 * created receivers are stored here.
	 */
	private HashMap receivers = new HashMap();
	/**
	 * Cache of extensions keyed by add-on id. It can hold null after a failed creation, and
	 * `request` then retries creation on the next call.
	 */
	private HashMap extensions = new HashMap();
	/**
	 * JS extensions registered explicitly, keyed by their class name, so `getReceiver` and
	 * `isRegistered` can find them by the same id.
	 */
	private HashMap jsExtensions = new HashMap();
	
	/**
	 * Passes the app straight to `RequestSender`; `context` and `browser` stay null until `init`
	 * is called.
	 */
	public BrowserImpl(IApp app) {
		super(app);
	}

	/**
	 * Handles one incoming request. At most one branch runs, chosen by comparing `id` with decoded
	 * constants. Each branch drops the request silently when the bundle, add-on id, argument check
	 * or receiver is missing. Event objects carry the `callback` only for the JS-extension and
	 * camera kinds.
	 */
	@Override
	public void request(String id, Bundle args, IValueCallback callback) {
		// This braceless `if` covers the whole `else-if` chain, so a null id does nothing at all.
		if (id != null)
		if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[0], (short)385))) {
			if (args != null) {
				// Every branch reads the add-on id under the same bundle key, decoded with the
				// same arguments.
				String addOnID = args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331));
				boolean valid = addOnID != null;
				DebugUtil.uc_assert(valid, decodeString((byte)encodedData[49], (byte)-encodedData[144], (short)encodedData[7]));
				if (addOnID != null) {
					// A null from the map means either no entry yet or a stored failed creation.
					// Both cases fall through to another `createExtension` attempt.
					AbstractExtension extension = (AbstractExtension) extensions.get(addOnID);
					if (extension == null) {
						extension = createExtension(addOnID);
						// The result is stored even when null; the following check then returns
						// before `invoke` is called on it.
						extensions.put(addOnID, extension);
						if (extension == null) {
							return;
						}
					}
					extension.invoke();
				}
			} else {
				// decoded messages are discarded
				decodeString((byte)-encodedData[147], (byte)encodedData[49], (short)(encodedData[49] | 0x20));
				decodeString((byte)encodedData[15], (byte)encodedData[30], (short)60);
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)-encodedData[19], (short)214))) {
			// Unlike most branches, this one checks the bundle directly, without
			// `isBundlePresent`.
			if (args != null) {
				String addOnID = args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331));
				JSExtensionCallbackArg arg = new JSExtensionCallbackArg();
				arg.fromBundle(args);
			    boolean valid = validateArg(arg);
			    if (valid) {
			    	if (addOnID != null) {
			    		AbstractEventReceiver receiver = getReceiver(addOnID);
			    		if (receiver != null) {
			    			// Only receivers that are JS extensions get this event; any other
			    			// receiver found under the add-on id is ignored.
			    			if (receiver instanceof AbstractJSExtension) {
			    				// The event carries `callback` so the JS extension can answer the
			    				// caller.
			    				EventJSExtensionCallback e = new EventJSExtensionCallback(arg.tabID, arg.method, arg.argsJson, callback);
			    				receiver.onEvent(e.getEventId(), e);
			    			}
			    		}
			    	}
			    }
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)-encodedData[12], (short)94))) {
			// `isBundlePresent` guards the `args.getString` call below against a null bundle.
			if(isBundlePresent(args)) {
				String addOnID = args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331));
				TabCreateEventArg cea = new TabCreateEventArg();
				cea.fromBundle(args);
				boolean valid = validateArg(cea);
				if (valid) {
					if (addOnID != null) {
						AbstractEventReceiver receiver = getReceiver(addOnID);
						if (receiver != null) {
							EventTabCreated event = new EventTabCreated();
							event.tabId = cea.id;
							event.isActive = cea.isActive;
							// Tab events use fixed ids here, 1000 for created and 1001 for
							// removed, rather than `getEventId`.
							receiver.onEvent(1000, event);
						}
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)-encodedData[12], (short)139))) {
			if(isBundlePresent(args)) {
				String addOnID = args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331));
				TabRemoteEventArg trea = new TabRemoteEventArg();
				trea.fromBundle(args);
				boolean valid = validateArg(trea);
				if (valid) {
					if (addOnID != null) {
						AbstractEventReceiver receiver = getReceiver(addOnID);
						if (receiver != null) {
							EventTabRemoved event = new EventTabRemoved();
							event.tabId = trea.id;
							receiver.onEvent(1001, event);
						}
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)-encodedData[6], (short)363))) {
			// When the bundle is missing the id becomes null, and the branch ends at the next
			// check.
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				AbstractEventReceiver receiver = getReceiver(addOnID);
				if (receiver != null) {
					// Nothing from the bundle is validated for this kind; the receiver only gets
					// the callback.
					EventCamera event = new EventCamera(callback);
					receiver.onEvent(1200, event);
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[49], (short)(encodedData[49] | 0x72)))) {
			if(isBundlePresent(args)) {
				AbstractEventReceiver receiver = getReceiver(args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)));
				if (receiver != null) {
					// The whole bundle is handed to the event unchecked.
					EventShare event = new EventShare(args);
					receiver.onEvent(1400, event);
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[123], (short)242))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				// `ViewFileArg` is filled but never passed to `validateArg`, so its intent reaches
				// the receiver as read.
				ViewFileArg vfArg = new ViewFileArg();
				vfArg.fromBundle(args);
				AbstractEventReceiver receiver = getReceiver(addOnID);
				if (receiver != null) {
					EventViewFile event = new EventViewFile();
					event.intent = vfArg.intent;
					receiver.onEvent(event.getEventId(), event);
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[40], (short)(encodedData[40] | 0x182)))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				MemoryEventArg mea = new MemoryEventArg();
				mea.fromBundle(args);
				boolean valid = validateArg(mea);
				if (valid) {
					AbstractEventReceiver receiver = getReceiver(addOnID);
					if (receiver != null) {
						EventMemoryState event = new EventMemoryState();
						event.mState = mea.mState;
						receiver.onEvent(event.getEventId(), event);
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[123], (short)228))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				TranslateEventArg trea = new TranslateEventArg();
				trea.fromBundle(args);
				boolean valid = validateArg(trea);
				if (valid) {
					AbstractEventReceiver receiver = getReceiver(addOnID);
					if (receiver != null) {
						EventTranslate event = new EventTranslate();
						event.text = trea.text;
						receiver.onEvent(event.getEventId(), event);
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[40], (short)(encodedData[40] | 0x8c)))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				PageStartEventArg p = new PageStartEventArg();
				p.fromBundle(args);
				boolean valid = validateArg(p);
				if (valid) {
					AbstractEventReceiver receiver = getReceiver(addOnID);
					if (receiver != null) {
						EventPageStarted event = new EventPageStarted();
						event.id = p.id;
						event.url = p.url;
						receiver.onEvent(event.getEventId(), event);
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[95], (byte)-encodedData[19], (short)267))) {
			if(isBundlePresent(args)) {
				// Here the argument is parsed before the add-on id is read; the validity and id
				// checks still both gate delivery.
				DownloadTaskArg taskArg = new DownloadTaskArg();
				taskArg.fromBundle(args);
				String addOnID = args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331));
				boolean valid = validateArg(taskArg);
				if (valid) {
					if (addOnID != null) {
						AbstractEventReceiver receiver = getReceiver(addOnID);
						if (receiver != null) {
							EventVideoExpand event = new EventVideoExpand();
							event.setDownloadTask(taskArg.downloadTask);
							receiver.onEvent(1700, event);
						}
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)-encodedData[6], (short)encodedData[30]))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				PageFinishEventArg pfArg = new PageFinishEventArg();
				pfArg.fromBundle(args);
				boolean valid = validateArg(pfArg);
				if (valid) {
					AbstractEventReceiver receiver = getReceiver(addOnID);
					if (receiver != null) {
						EventPageFinished event = new EventPageFinished();
						event.id = pfArg.id;
						event.url = pfArg.url;
						receiver.onEvent(event.getEventId(), event);
					}
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[30], (short)(key + 2)))) {
			if(isBundlePresent(args)) {
				AbstractEventReceiver receiver = getReceiver(args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)));
				if (receiver != null) {
					// This kind passes a null event object with id 2200, so receivers must not
					// dereference it.
					receiver.onEvent(2200, null);
				}
			}
		} else if (id.equals(decodeString((byte)encodedData[49], (byte)encodedData[15], (short)344))) {
			String addOnID = isBundlePresent(args) ? args.getString(decodeString((byte)encodedData[8], (byte)encodedData[40], (short)331)) : null;
			if (addOnID != null) {
				DownloadEventArg dea = new DownloadEventArg();
				dea.fromBundle(args);
				boolean valid = validateArg(dea);
				if (valid) {
					AbstractEventReceiver receiver = getReceiver(addOnID);
					if (receiver != null) {
						EventDownload event = new EventDownload();
						event.filename = dea.filename;
						event.url = dea.url;
						event.path = dea.path;
						receiver.onEvent(event.getEventId(), event);
					}
				}
			}
		}
	}

	/**
	 * Runs the argument's own `checkArgs` and returns its result unchanged. The decoding and
	 * string building on failure have no effect on the outcome.
	 */
	private static boolean validateArg(BaseArg arg) {
		boolean valid = arg.checkArgs();
		if (!valid) {
			// decoded messages are discarded
			decodeString((byte) -encodedData[147], (byte) encodedData[49], (short) (encodedData[49] | 0x20));
			StringBuilder stringbuilder = new StringBuilder(
					decodeString((byte) encodedData[95], (byte) -encodedData[6], (short) (key & 0x1de)));
			stringbuilder.append(arg);
		}
		return valid;
	}

	/**
	 * Reports whether a bundle was supplied. Branches use it before touching `args`.
	 */
	private static boolean isBundlePresent(Bundle bundle) {
		boolean present = bundle != null;
		if (!present) {
			// decoded messages are discarded
			decodeString((byte) -encodedData[147], (byte) encodedData[49], (short) (encodedData[49] | 0x20));
			decodeString((byte) encodedData[15], (byte) encodedData[30], (short) 60);
		}
		return present;
	}

	// Decodes length + 2 characters starting from the given position in encodedData.
	private static String decodeString(int base, int length, short position) {
		byte[] data = encodedData;
		int size = length + 2;
		byte[] bytes = new byte[size];
		int index = 427 - position;
		int value = 110 - base;
		int pos = 0;
		while (true) {
			int next = pos + 1;
			// The cast keeps only the low eight bits, so the running value may wrap freely between
			// steps.
			bytes[pos] = (byte) value;
			index++;
			if (next == size) {
				// The byte-plus-high-byte constructor with high byte 0 maps each byte to one char.
				// `intern` lets repeated decodes of the same constant share one string instance.
				return new String(bytes, 0).intern();
			}
			value = value - data[index] - 3;
			pos = next;
		}
	}

	/**
	 * Loads the named class without running its static initialisers, via this class's loader, and
	 * instantiates it through its no-arg constructor. A class that is not an extension, or any
	 * exception (missing class, no accessible constructor, constructor failure), yields null;
	 * exceptions are only printed.
	 */
	private AbstractExtension createExtension(String classname) {
		AbstractExtension extension = null;
		if (classname != null) {
			try {
				Class clazz = Class.forName(classname, false, BrowserImpl.class.getClassLoader());
				if (clazz != null) {
					if (AbstractExtension.class.isAssignableFrom(clazz)) {						
							Object oinstance = clazz.getDeclaredConstructor()
									.newInstance();
							extension = (AbstractExtension) oinstance;
							// The extension is attached before the static `onInstanceCreated` call
							// and before it is returned for caching.
							extension.attach(context, browser);
							AbstractExtension.onInstanceCreated();
					}
					else {
							extension = null;
					}
				}
			} catch (Exception exception) {
					exception.printStackTrace();
			}
		}
		return extension;
	}

	/**
	 * Same reflective creation as `createExtension`, for event receivers. A wrong type or any
	 * caught exception returns null and is never cached by `getReceiver`, so a failing id is
	 * retried on every request.
	 */
	private AbstractEventReceiver createReceiver(String classname) {
		AbstractEventReceiver receiver = null;
		if (classname != null) {
			try {
				Class clazz = Class.forName(classname, false, BrowserImpl.class.getClassLoader());
				if (clazz == null) {
					// decoded messages are discarded
					decodeString((byte) -encodedData[147], (byte) encodedData[49], (short) (encodedData[49] | 0x20));
					decodeString((byte) encodedData[7], (byte) (encodedData[7] | 0x1e), (short) 298);
					decodeString((byte) (key & 0x1de), (byte) encodedData[7], (short) (encodedData[7] | 0x159));
				} else {
					if (AbstractEventReceiver.class.isAssignableFrom(clazz)) {
						Object oinstance = clazz.getDeclaredConstructor()
								.newInstance();
						receiver = (AbstractEventReceiver) oinstance;
						receiver.attach(context, browser);
						AbstractEventReceiver.onInstanceCreated();
					} else {
						// decoded messages are discarded
						decodeString((byte) -encodedData[147], (byte) encodedData[49], (short) (encodedData[49] | 0x20));
						byte messageLength = (byte) (key & 0xb0);
						decodeString((byte) (key & 0x1de), messageLength, (short) (messageLength | 0x9d));
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return receiver;
	}

	/**
	 * Looks up `receivers` first, then `jsExtensions`, and only then tries reflective creation. A
	 * registered JS extension therefore wins over creating a new instance of the same class name.
	 * A null id finds nothing in either map, and `createReceiver` returns null for it.
	 */
	private AbstractEventReceiver getReceiver(String id) {
		AbstractEventReceiver receiver = (AbstractEventReceiver) receivers
				.get(id);
		if(receiver==null)
			receiver=(AbstractEventReceiver) jsExtensions.get(id);
		if (receiver == null) {
			receiver = createReceiver(id);
			if (receiver != null)
				receivers.put(id, receiver);
		}
		return receiver;
	}

	/**
	 * Null until `init` has been called.
	 */
	protected final Context getContext() {
		return context;
	}

	/**
	 * The disconnect id comes from a no-arg method called reflectively on the context. Any failure
	 * is rethrown as its cause, so the method's own exception surfaces instead of the reflection
	 * wrapper, or as itself when it has no cause, and no request is sent.
	 */
	final void sendDisconnect() throws Throwable {
		// The argument is filled entirely before sending, so a failure in the reflective call
		// leaves nothing sent.
		DisConnectBrowserArg dba = new DisConnectBrowserArg();
		try {
			String className = decodeString((byte) encodedData[123], (byte) encodedData[0], (short) 424);
			String methodName = decodeString((byte) encodedData[5], (byte) encodedData[15], (short) encodedData[264]);

			// This `Class.forName` uses the caller's loader and does initialise the class, unlike
			// the creation helpers.
			Class clazz = Class.forName(className);
			Method method = clazz.getMethod(methodName);
			// The result is cast to `String`; a `ClassCastException` has no cause, so it is
			// rethrown as itself.
			dba.id = (String) method.invoke(context);
		} catch (Throwable t) {
			throw t.getCause() != null ? t.getCause() : t;
		}

		// Sent with a null callback, so no reply is handled here.
		sendRequest(decodeString((byte) encodedData[123], (byte) -encodedData[12],
				(short) 314), dba, null);
	}
	
	/**
	 * Attaches the JS extension and stores it under its runtime class name. Registering a second
	 * instance of the same class replaces the first, and a null argument is ignored.
	 */
	final void registerJsExtension(AbstractJSExtension abstractJs){
		if (abstractJs != null) {
			String classname=abstractJs.getClass().getName();
			abstractJs.attach(context, browser);
			AbstractEventReceiver.onInstanceCreated();
			jsExtensions.put(classname, abstractJs);
    	} 
	}

	/**
	 * Sets the context and browser attached to every instance created afterwards. Instances
	 * created earlier keep whatever they were attached with.
	 */
	public void init(Context context, Browser browser) {
		this.context = context;
		this.browser = browser;
	}

	/**
	 * True for ids already cached or registered. An id whose creation failed, or that has not been
	 * requested yet, gives false.
	 */
	final boolean isRegistered(String id) {
		return receivers.containsKey(id) || jsExtensions.containsKey(id);
	}

	/**
	 * Byte source for `decodeString`. Several entries are also read directly as small numeric
	 * arguments, so changing any value alters both decoded strings and those arguments.
	 */
	private final static byte encodedData[] = {21, -99, -6, 21, -16, 7, -17, 0, 3, 2, 51, -56, -15, -2, -9, 12, -12, -9, 67, -24,
			-47, -2, -9, 12, -22, 1, -20, 14, -12, -9, 18, -17, 5, -11, -5, -6, -10, 23, -23, -4, 16, -22, 12, -20, 14,
			-12, -9, 18, -25, 9, 1, -22, 1, 12, -12, -8, 7, -9, -2, 12, -7, -12, 0, 3, -11, -20, 14, -12, -9, 18, -7,
			-1, -15, 5, -16, 14, -1, -13, -8, -11, 4, 1, 3, -12, -20, 14, -12, -9, 18, -8, -14, -11, 6, -1, -6, 11, -6,
			3, -23, 23, -9, -22, 1, 12, -12, -8, 7, -9, -2, 12, -18, 10, -15, 5, -5, -20, 8, -9, -2, 12, -8, -8, -13,
			13, -15, -2, -3, 6, -1, -20, -10, 6, -3, 73, -85, 10, -18, -4, 0, 1, 6, -2, 65, -69, -26, 86, -38, -44, 8,
			-21, -3, 66, -59, -12, -6, 33, -22, -15, 5, 58, 5, -15, -1, -3, 9, -16, 7, 2, -9, -20, 14, -12, -9, 18, -26,
			10, 2, -4, -13, 13, -9, -22, 5, 12, -16, 7, -20, 14, -12, -9, 18, -26, 10, 1, -21, 21, -10, -6, -6, 4, -20,
			14, -12, -9, 18, -24, -1, 14, -16, -8, 4, 8, -22, 12, -20, 14, -12, -9, 18, -14, -12, 11, -22, 1, 12, -12,
			-8, 7, -9, -2, 12, -7, -1, -14, -3, 7, -2, -5, -11, -76, -13, 80, -81, -4, -8, 81, -76, -8, 3, 0, -16, 6,
			-14, 81, -73, -15, 0, -1, 74, -40, -52, 14, -12, -9, 31, -22, -1, -5, -7, -16, 14, -16, -20, 14, -12, -9,
			18, -20, 12, -9, -1, 3, -23, -4, 16, -20, -5, 12, -2, -20, 14, -12, -9, 18, -24, 16, -4, 0, -22, 10, -11,
			-5, -10, 14, -2, -20, 14, -12, -9, 18, -23, 8, 4, -20, 10, -20, 14, -12, -9, 18, -6, -16, -3, -8, 18, -7,
			-15, -1, -6, 1, 4, -18, 12, -2, -20, 14, -12, -9, 18, -24, 16, -4, 0, -7, -18, 10, 1, -22, 12, -2, -8, 0,
			-1, -11, -1, -8, 4, 68, -68, -20, 8, 68, -73, 2, -11, -6, 47, 23, -22, 4, 7, -11, 4, 66, -70, -1, -16, 68,
			-80, 81, -69, -6, 66, -81, -10, 6, -3, -51, 0, -11, 1, 11, -16, 38, -39, -6, 1, -1, -18, 33, -20, -5, -11,
			7, -9, -1, 20, -22, -15, 5, -20, 14, -12, -9, 18, -20, 12, -9, -1, 3, -10, -6, -8, 2, -13, 8, 0, -2, -22, 1,
			12, -12, -8, 7, -9, -2, 75, -81, 10, -15, 5, 66, -70, -1, -16, 68, -80, 81, -69, -6, 66, -81, -10, 6, -3 };
	/**
	 * Used only in arithmetic to form `decodeString` arguments. It is never reassigned in this
	 * class.
	 */
	private static int key = 111;
}
