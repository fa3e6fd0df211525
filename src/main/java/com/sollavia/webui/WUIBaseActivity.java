/*
 * An abstract activity that builds each screen from a fetched JSON document and keeps a stack of
 * history items, each wrapping an action. The last stack entry is shown by
 * startPerformLastHistoryStack. It asks WUIContentFetcher for the content, turns the result into a
 * BuildUIData in onWork, and applies it in onPostWork through the abstract view hooks that
 * subclasses implement. Followed links either push a new action or run a local command, and back
 * pops the stack and fetches the revealed entry again. The stack is restored from the saved
 * instance state, and the current layout's show, hide and destroy calls follow onStart and onStop.
 * A dependency listener, registered from onStart to onStop, reloads the page when its fetch
 * dependencies stop being satisfied.
 */
package com.sollavia.webui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.sollavia.fileutils.FileUtil;
import com.sollavia.stdresult.Result;
import com.sollavia.webui.encoding.BaseDecoder;
import com.sollavia.webui.util.Controller;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WUIBaseActivity extends AppCompatActivity {
	private final static String TAG = "WUIBaseActivity";
	
	/**
	 * Intent extras read by onCreate and getDefaultActions. SAVED_HISTORY_ITEMS is the bundle key
	 * under which the history stack is parceled.
	 */
	public static final String INTENT_ACTION = "WUIBaseActivity.Intent.ACTION";
	public static final String INTENT_URLS = "WUIBaseActivity.Intent.URLS";
	public static final String INTENT_ROOT_HOME_BUTTON = "WUIBaseActivity.Intent.ROOT_HOME_BUTTON";
	public static final String SAVED_HISTORY_ITEMS = "WUIBaseActivity.SavedInstance.HISTORY_ITEMS";

	/**
	 * Passed to setHomeButtonType. MENU is used when the page declares a menuHref. BACK is used
	 * when there is an earlier entry or INTENT_ROOT_HOME_BUTTON was set. Otherwise the button is
	 * NONE.
	 */
	public static enum HomeButtonType {
		NONE, MENU, BACK
	}
	
	/**
	 * One toolbar entry parsed from the page's "toolbar" array. In the JSON, text defaults to an
	 * empty string, while icon and href are required.
	 */
	public static class ToolbarItem {
		public String text;
		public String icon;
		public String href;
		public ToolbarItem(String text, String icon, String href) {
			this.text = text;
			this.icon = icon;
			this.href = href;
		}
	}
	
	/**
	 * Codes given to setResult. onCreate sets RESULT_DISMISS first, so leaving by any route other
	 * than finishWUI reports a dismissal.
	 */
	public final static int RESULT_DISMISS = 0;
	public final static int RESULT_OK = 1;
	
	/**
	 * The last element is the page being shown or loaded. startPerformLastHistoryStack calls
	 * getLast, so it must only run while this list is non-empty.
	 */
	private LinkedList<WUIHistoryItem> mHistoryStack;
	/**
	 * Handle of the fetch in flight. It is cancelled before each new fetch is started.
	 */
	private Controller mController;
	/**
	 * The page currently on screen. It is null while loading or after an error, which turns the
	 * menu, finishOnBack and form-field logic into no-ops.
	 */
	private BuildUIData mBuildUIData;
	private int mCurrentActionIndex;
	/**
	 * When true, BACK is shown even when the stack holds a single entry.
	 */
	private boolean mRootHomeButton;
	private boolean mWatchDependencyUpdate = true;
	/**
	 * True between onStart and onStop. It decides whether a layout receives onShow and onHide, so
	 * these calls stay paired.
	 */
	private boolean mStarted;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		
		mRootHomeButton = getIntent().getBooleanExtra(INTENT_ROOT_HOME_BUTTON, false);
		
		// Makes dismissal the default result until finishWUI replaces it with RESULT_OK.
		setResult(RESULT_DISMISS, null);
		mHistoryStack = new LinkedList<>();
		
		if(savedInstanceState != null) {
			Log.d(TAG, "has saved state");
			// Restores the stack parceled by onSaveInstanceState. Entries that are not
			// WUIHistoryItem are skipped.
			Parcelable[] savedItems = savedInstanceState.getParcelableArray(SAVED_HISTORY_ITEMS);
			for(Parcelable item : savedItems) {
				if(item instanceof WUIHistoryItem) mHistoryStack.add((WUIHistoryItem)item);
			}
		}

		// Default actions are used only when nothing was restored, so a recreated activity resumes
		// its previous stack instead of starting over.
		if(mHistoryStack.isEmpty()) {
			//Nothing in history stack. Check if there are default actions.
			WUIBaseAction[] actions = getDefaultActions();
			if(actions != null && actions.length > 0) {
				mHistoryStack = new LinkedList<>();
				for(WUIBaseAction action : actions) {
					mHistoryStack.add(new WUIHistoryItem(action));
				}
			}
		}			
		
		// With an empty stack there is nothing to show, and getLast in
		// startPerformLastHistoryStack would throw.
		if(mHistoryStack.isEmpty()) {
			//No history. No default actions. Nothing to do...
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mBuildUIData != null) mBuildUIData.layout.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "saving state");
		// Stores the live layout's state in its history item before parceling, so the recreated
		// page can pass it back to onCreateRootView.
		if(mBuildUIData != null) mBuildUIData.historyItem.savedLayoutState = mBuildUIData.layout.saveLayoutState();
		WUIHistoryItem[] itemsToSave = new WUIHistoryItem[mHistoryStack.size()];
		mHistoryStack.toArray(itemsToSave);
		outState.putParcelableArray(SAVED_HISTORY_ITEMS, itemsToSave);
	}

	/**
	 * Turns off both the check in onStart and the reload done by the dependency listener.
	 */
	protected void watchDependencyUpdate(boolean enabled) {
		mWatchDependencyUpdate = enabled;
	}
	
	/**
	 * Reloads the top entry with noCache when the shown page's dependencies are no longer
	 * satisfied. Nothing happens while no page is built.
	 */
	private final WUIContentFetcher.OnDependenciesUpdatedListener mDependenciesUpdatedListener = new WUIContentFetcher.OnDependenciesUpdatedListener() {
		@Override
		public void onDependenciesUpdated() {
			if(!mWatchDependencyUpdate) return;
			if(mBuildUIData == null) return;
			if(!WUIContentFetcher.getInstance().dependenciesSatisfied(mBuildUIData.fetchResult.dependencies)) {
				startPerformLastHistoryStack(null, true);
			}
		}
	};
	
	/**
	 * Hook for subclasses, empty by default. It runs for every default URL action, every followed
	 * href and the finishOnBack result.
	 */
	public void putCommonActionFields(Map<String, String> fields) {
		//Put any "extra" field that might be needed by all or most actions.
	}

	/**
	 * INTENT_URLS takes priority over INTENT_ACTION. For example, "a;b" yields two WUIActions
	 * pushed in order, so b is shown first and back returns to a.
	 */
	protected WUIBaseAction[] getDefaultActions() {
		//Actions to start with when there is no previous history.
		String urls = getIntent().getStringExtra(INTENT_URLS);
		if(urls != null) {
			ArrayList<WUIBaseAction> actions = new ArrayList<>();
			String[] urlArray = urls.split(";");
			for(String href : urlArray) {
				WUIAction action = new WUIAction(href);
				putCommonActionFields(action.fields);
				actions.add(action);
			}
			return actions.toArray(new WUIAction[actions.size()]);
		}
		
		Serializable action = getIntent().getSerializableExtra(INTENT_ACTION);
		if(action instanceof WUIBaseAction) return new WUIBaseAction[]{(WUIBaseAction)action};
		
		return null;
	}
	
	/**
	 * View hooks that subclasses implement. They are driven by startPerformLastHistoryStack,
	 * buildUIMainThread and the error helpers.
	 */
	public abstract void setHomeButtonType(HomeButtonType type);
	public abstract void setTitle(WUITitle title);
	public abstract void setTransition(WUITransition transitionType);
	public abstract void setToolbarItems(ToolbarItem... items);
	public abstract void setNavigationBarColor(int color);
	public abstract void switchToContent(View contentView);
	public abstract void switchToLoading();
	public abstract void switchToError(int icon, String message, String helpText, Runnable helpAction, String buttonText, Runnable buttonAction);
	public abstract void setToolbarVisibility(boolean visible);

	@Override
	protected void onStart() {
		super.onStart();
		
		mStarted = true;
		
		// On a later start the built page is shown again and reloaded only if its dependencies
		// changed. Otherwise the top entry is fetched, which also covers a fetch that was still
		// running when the activity stopped.
		if(mBuildUIData != null) {
			mBuildUIData.layout.onShow();
			
			if(mWatchDependencyUpdate) {
				if(!WUIContentFetcher.getInstance().dependenciesSatisfied(mBuildUIData.fetchResult.dependencies)) {
					//Dependencies not satisfied. Redo current action
					Log.d(TAG, "onStart - dependencies no longer satisfied");
					startPerformLastHistoryStack(null, true);
				}
			}
		} else {
			startPerformLastHistoryStack(null, false);
		}
		
		// Registered after the initial check, so a change is handled either here or by the
		// listener.
		WUIContentFetcher.getInstance().addDependenciesUpdatedListener(mDependenciesUpdatedListener);
	}

	@Override
	protected void onStop() {
		// Unregistered before the layout is hidden, so no reload starts while the activity is
		// stopped.
		WUIContentFetcher.getInstance().removeDependenciesUpdatedListener(mDependenciesUpdatedListener);
		mStarted = false;
		if(mBuildUIData != null) mBuildUIData.layout.onHide();
		super.onStop();
	}
	
	protected boolean isStarted() {
		return mStarted;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go to the current layout only. While loading, they are dropped.
		if(mBuildUIData != null) mBuildUIData.layout.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reloads the top entry without the cache and with a null transition.
	 */
	public void refresh() {
		startPerformLastHistoryStack(null, true);
	}
		
	/**
	 * Pushes the action with the title taken from the href modifier, then shows it. The page's own
	 * "title" object may replace that title later.
	 */
	protected void startPerformAction(final WUIBaseAction action, String title, String transitionType, boolean noCache) {
		WUIHistoryItem item = new WUIHistoryItem(action);
		item.setTitle(WUITitle.fromText(title));
		mHistoryStack.add(item);
		startPerformLastHistoryStack(transitionType, noCache);
	}

	/**
	 * Both error screens offer a retry button that calls refresh. Their only difference is the
	 * icon and message.
	 */
	protected void switchToConnectionError() {
		switchToError(R.drawable.wui_ic_connection_error, getString(R.string.wui_msg_connection_error), null, 
				null, getString(R.string.wui_try_again), new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});		
	}
	
	protected void switchToDocumentError() {
		switchToError(R.drawable.wui_ic_doc_error, getString(R.string.wui_msg_doc_error), null, 
				null, getString(R.string.wui_try_again), new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}
	
	/**
	 * Tears down the current page and shows loading for the last stack entry. It then starts a
	 * fetch whose onWork builds a BuildUIData and whose onPostWork puts it on screen or shows an
	 * error.
	 */
	protected void startPerformLastHistoryStack(String transitionType, boolean noCache) {
		final WUIHistoryItem historyStackItem = mHistoryStack.getLast();
		if(mBuildUIData != null) {
			// The outgoing layout's state is saved into its own history item. If that entry is
			// shown again after back, buildUIMainThread restores it.
			mBuildUIData.historyItem.savedLayoutState = mBuildUIData.layout.saveLayoutState();
			if(mStarted) mBuildUIData.layout.onHide();
			mBuildUIData.layout.onDestroy();
		}
		
		// Cleared before the new fetch, so handlers see no page while loading.
		mBuildUIData = null;
		
		// Resets the view to neutral values. buildUIMainThread later applies the page's own
		// colour, title and toolbar.
		setNavigationBarColor(0);
		setTitle(historyStackItem.getTitle());
		setToolbarItems((ToolbarItem[])null);
		
		// For example, a single entry without the root flag gives NONE, while two entries give
		// BACK.
		if(mRootHomeButton || mHistoryStack.size() > 1) {
			setHomeButtonType(HomeButtonType.BACK);
		} else {
			setHomeButtonType(HomeButtonType.NONE);
		}

		Log.d(TAG, "->" + historyStackItem.getTitle());

		Log.d("WebUI", "Performing action: " + historyStackItem.action);
		setTransition(WUITransition.getFactory(transitionType).newInstance());

		switchToLoading();
		
		// Cancels any earlier fetch before starting the new one.
		if(mController != null) mController.cancel();
		mController = WUIContentFetcher.getInstance().startFetch(historyStackItem.action, noCache, 
				new WUIContentFetcher.FetchListener<Result<BuildUIData, Exception>>() {
					@Override
					public Result<BuildUIData, Exception> onWork(
							Result<WUIContentFetcher.FetchResult, Exception> result) {
						// Fetch failures pass through unchanged, and any exception thrown while
						// building is wrapped. onPostWork therefore always receives one Result.
						if(result.isFailure()) return new Result<>(null, result.failureResult);
						try {
							BuildUIData data = buildUIWorkThread(historyStackItem, result.successResult);
							return new Result<>(data, null);
						} catch(Exception e) {
							return new Result<>(null, e);
						}
					}
					
					@Override
					public void onPostWork(Result<BuildUIData, Exception> result) {
						// The fetch can complete after the activity is destroyed. In that case
						// nothing is applied.
						if(isDestroyed()) return;
						if(result.isSuccess()) {
							BuildUIData data = result.successResult;
							buildUIMainThread(data);
							// A server exception on a successful result still shows the page,
							// along with a short connection-error toast.
							if(result.successResult.fetchResult.serverException != null) {
								Toast.makeText(WUIBaseActivity.this, getString(R.string.wui_msg_connection_error), Toast.LENGTH_SHORT).show();
							}
							
							// Stored on the entry so that popping it later in onBackPressed uses
							// this transition.
							historyStackItem.backTransition = data.backTransition;
							
							// Removes every other entry whose tag is listed, and never the entry
							// just shown. For example, the stack [A(tag "login"), B, C(clearTags
							// ["login"])] becomes [B, C].
							if(data.historyClearTags != null) {
								List<String> historyClearTags = Arrays.asList(data.historyClearTags);
								Iterator<WUIHistoryItem> i = mHistoryStack.iterator();
								while(i.hasNext()) {
									WUIHistoryItem item = i.next();
									if(item == historyStackItem) continue;
									if(historyClearTags.contains(item.getHistoryTag())) {
										Log.d(TAG, "Removing activity with tag " + item.getHistoryTag());
										i.remove();
									}
								}
								
								// Clearing tags can shrink the stack, so the home button is
								// decided again. A page's menu still replaces BACK/NONE.
								if(data.menuHref != null) {
									setHomeButtonType(HomeButtonType.MENU);
								} else if(mRootHomeButton || mHistoryStack.size() > 1) {
									setHomeButtonType(HomeButtonType.BACK);
								} else {
									setHomeButtonType(HomeButtonType.NONE);
								}
							}
						} else {
							// WUIContentFetcherException means the fetch failed. Any other
							// exception, such as bad JSON or an unknown layout, is treated as a
							// document error.
							if(result.failureResult instanceof WUIContentFetcherException) {
								switchToConnectionError();
							} else {
								switchToDocumentError();
							}
							
							result.failureResult.printStackTrace();
						}
					}
				} );
	}
	
	//Inner classes for WUI content building.
	private static class BuildUIData {
		public WUIHistoryItem historyItem;
		public WUIContentFetcher.FetchResult fetchResult;
		public ToolbarItem[] toolbarItems;
		public WUILayout layout;
		public String menuHref;
		public boolean finishOnBack;
		public String backTransition;
		public Object customData;
		public HashMap<String, Object> hiddenFormFields;
		public String[] historyClearTags;
	}
	
	/**
	 * Reads the fetched file as UTF-8 and parses it as a JSON object. Only "layout" with its
	 * "type" is required, and toolbar items need "icon" and "href". A missing required key throws,
	 * which ends in switchToDocumentError.
	 */
	private BuildUIData buildUIWorkThread(WUIHistoryItem historyItem, WUIContentFetcher.FetchResult fetchResult) throws Exception {
		BuildUIData data = new BuildUIData();
		data.historyItem = historyItem;
		data.fetchResult = fetchResult;
		
		String content = FileUtil.readFullyToString(fetchResult.file, Charset.forName("UTF-8"));

		Log.d(TAG, content);
		
		JSONObject obj = new JSONObject(content);

		data.finishOnBack = obj.optBoolean("finishOnBack", false);
		// optString with a null fallback leaves these fields null when the key is absent. Later
		// checks rely on that null.
		data.backTransition = obj.optString("backTransition", null);
		data.menuHref = obj.optString("menuHref", null);
		
		JSONObject titleTextObj = obj.optJSONObject("title");
		if(titleTextObj != null) {
			// The page title is written into the shared history item, so it survives back
			// navigation and state saving.
			data.historyItem.setTitle(new WUITitle(titleTextObj));
		}

		JSONArray toolbarObj = obj.optJSONArray("toolbar");
		if(toolbarObj != null) {
			data.toolbarItems = new ToolbarItem[toolbarObj.length()];
			for(int i=0; i<data.toolbarItems.length; i++) {
				JSONObject itemObj = toolbarObj.getJSONObject(i);
				String text = itemObj.optString("text", "");
				String icon = itemObj.getString("icon");
				String href = itemObj.getString("href");
				data.toolbarItems[i] = new ToolbarItem(text, icon, href);
			}
		}

		JSONObject layoutObj = obj.getJSONObject("layout");

		String layoutType = layoutObj.getString("type");
		WUILayoutFactory layoutFactory = WUILayout.getFactory(layoutType);
		// An unknown layout type aborts the build with a document error.
		if(layoutFactory == null) throw new Exception("Invalid layout: " + layoutType);
		data.layout = layoutFactory.newInstance(this, layoutObj, historyItem.action.fields);
		
		JSONObject hiddenFormFieldsObj = obj.optJSONObject("hiddenFormFields");
		if(hiddenFormFieldsObj != null) {
			data.hiddenFormFields = new HashMap<>();
			Iterator<String> i = hiddenFormFieldsObj.keys();
			while(i.hasNext()) {
				String key = i.next();
				Object valueObj = hiddenFormFieldsObj.get(key);
				// Values are transformed here and resolved later in putActionFields, against the
				// action of the page that declared them.
				valueObj = WUISpecialValue.handle(valueObj);
				data.hiddenFormFields.put(key, valueObj);
			}
		}
		
		JSONObject historyObj = obj.optJSONObject("history");
		if(historyObj != null) {
			// Any "history" object resets the tag. If "tag" is absent, the tag becomes null.
			data.historyItem.setHistoryTag(historyObj.optString("tag", null));
			
			JSONArray clearTagsArr = historyObj.optJSONArray("clearTags");
			if(clearTagsArr != null) {
				data.historyClearTags = new String[clearTagsArr.length()];
				for(int i = 0; i < data.historyClearTags.length; i++) {
					data.historyClearTags[i] = clearTagsArr.getString(i);
				}
			}
		}
		
		// Subclasses get the whole JSON, and whatever they return is passed to
		// onBuildUIMainThread.
		data.customData = onBuildUIWorkThread(obj);
		
		return data;
	}
	
	protected Object onBuildUIWorkThread(JSONObject contentObj) throws Exception {
		return null;
	}
	
	protected void onBuildUIMainThread(Object customData) {
		
	}
	
	/**
	 * mBuildUIData is set first because updateToolbarVisibility reads it. Toolbar visibility is
	 * decided after the subclass hook, and the content is swapped in last.
	 */
	private void buildUIMainThread(BuildUIData data) {
		mBuildUIData = data;
		
		// Replaces the BACK or NONE chosen while loading.
		if(mBuildUIData.menuHref != null) {
			setHomeButtonType(HomeButtonType.MENU);
		}

		setTitle(mBuildUIData.historyItem.getTitle());
		setNavigationBarColor(data.layout.getNavigationBarColor());
		if(mBuildUIData.toolbarItems != null) {
			setToolbarItems(mBuildUIData.toolbarItems);
		}
		
		View contentView = data.layout.onCreateRootView(mBuildUIData.historyItem.savedLayoutState);
		
		// Shown only if started. Otherwise onStart calls onShow later.
		if(mStarted) data.layout.onShow();
		
		onBuildUIMainThread(data.customData);
		
		updateToolbarVisibility();
		
		switchToContent(contentView);
	}
	
	public void updateToolbarVisibility() {
		if(mBuildUIData == null) {
			setToolbarVisibility(false);
		} else {
			setToolbarVisibility(mBuildUIData.layout.requestToolbarVisibility());
		}
	}
	
	/**
	 * With a menuHref, the home button follows it, anchored at the button view. Otherwise it acts
	 * as back.
	 */
	public void onHomeButtonClicked(View src) {
		if(mBuildUIData != null && mBuildUIData.menuHref != null) {
			followHref(src, mBuildUIData.menuHref);
		} else {
			onBackPressed();
		}
	}

	public void followHref(String url) {
		followHref(null, url);
	}
	
	/**
	 * Fills the outgoing action in three steps, all into the same field map: common fields, then
	 * the current page's hidden fields, then the layout's form fields. Hidden values that resolve
	 * to a File go to the files map, String values go to the fields, and any other type is
	 * dropped.
	 */
	private void putActionFields(WUIBaseAction action) {
		putCommonActionFields(action.getFields());

		if(mBuildUIData != null) {
			WUISpecialValue.Context context = new WUISpecialValue.Context(mBuildUIData.historyItem.action);
			
			if(mBuildUIData.hiddenFormFields != null) {
				for(Map.Entry<String, Object> entry : mBuildUIData.hiddenFormFields.entrySet()) {
					Object value = WUISpecialValue.getValue(entry.getValue(), context);
					if(value instanceof File) {
						action.getFiles().put(entry.getKey(), (File)value);
					} else if(value instanceof String) {
						action.getFields().put(entry.getKey(), (String)value);
					}
				}
			}
			
			mBuildUIData.layout.getFormFields(action.getFields());
		}
	}
	
	/**
	 * Hides the soft keyboard, parses the href's modifiers and fills the action. A "cmd" modifier
	 * runs the URL as a local command. Otherwise the action is pushed, using the "title",
	 * "transition" and "nocache" modifiers.
	 */
	public void followHref(View port, String href) {
		View focus = getCurrentFocus();
		if(focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		
		WUIHref hrefObj = new WUIHref(href);

		Log.d(TAG, "following link " + hrefObj);
		
		WUIAction action = new WUIAction(hrefObj.url);
		putActionFields(action);
		
		if(hrefObj.hasModifier("cmd")) {
			onCommand(port, action);
		} else {
			startPerformAction(action, hrefObj.getModifier("title"), hrefObj.getModifier("transition"), hrefObj.hasModifier("nocache"));
		}
	}
	
	@Override
	public void onBackPressed() {
		// A page marked finishOnBack ends the whole activity with RESULT_OK. Its form fields
		// become the result extras.
		if(mBuildUIData != null && mBuildUIData.finishOnBack) {
			WUIAction action = new WUIAction();
			putActionFields(action);
			finishWUI(action.getFields());
			return;
		}
		
		if(mHistoryStack.isEmpty()) {
			super.onBackPressed();
			return;
		}

		// The popped entry's backTransition animates the return. For example, with [A, B], B is
		// removed and A is fetched again using B's transition, with the cache allowed.
		String backTransition = mHistoryStack.getLast().backTransition;

		mHistoryStack.removeLast();
		// Popping the only entry leaves nothing to show, so the activity takes the default back
		// action.
		if(mHistoryStack.isEmpty()) {
			super.onBackPressed();
			return;
		}

		View focus = getCurrentFocus();
		if(focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
		
		startPerformLastHistoryStack(backTransition, false);
	}

	/**
	 * The URL splits at its first space, so "tel 123" becomes command "tel" with parameter "123".
	 * Unknown commands are ignored.
	 */
	protected void onCommand(View port, WUIAction action) {
		String cmd = action.url;
		String cmdParam = null;
		int i = cmd.indexOf(' ');
		if(i != -1) {
			cmdParam = cmd.substring(i+1);
			cmd = cmd.substring(0, i);
		}
		
		switch(cmd) {
		case "back":
			onBackPressed();
			break;
		case "finish":
			finishWUI(action.fields);
			break;
		case "menu":
			// The parameter is decoded into popup items. Nothing is shown without an anchor view,
			// such as when the href came from followHref(String).
			showPopupMenuFromParams(port, cmdParam);
			break;
		case "mailto":
			try {
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + cmdParam));
				startActivity(Intent.createChooser(email, "Enviar e-mail usando"));
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.wui_msg_invalid_url), Toast.LENGTH_SHORT).show();
			}
			break;
		case "web":
			try {
				Uri addr = Uri.parse(cmdParam);
				Intent intent = new Intent(Intent.ACTION_VIEW, addr);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.wui_msg_invalid_url), Toast.LENGTH_SHORT).show();
			}
			break;
		case "shareText":
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, cmdParam);
	        startActivity(intent);
	        break;
		case "tel":
			try {
				 Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cmdParam));
				 startActivity(dial);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.wui_msg_invalid_url), Toast.LENGTH_SHORT).show();
			}
			break;
	    default:
	    	break;
		}
	}

	/**
	 * Each action field becomes a String extra on the result intent.
	 */
	private void finishWUI(Map<String, String> actionFields) {
		Intent resultIntent = new Intent();
		for(Map.Entry<String, String> entry: actionFields.entrySet()) resultIntent.putExtra(entry.getKey(), entry.getValue());
		setResult(RESULT_OK, resultIntent);
		finish();		
	}
	
	//Some helper classes/methods.
    public Drawable getDrawable(String iconName) {
    	if(iconName == null) return null;
    	
		int resId = getResources().getIdentifier(iconName, "drawable", getPackageName());
		if(resId == 0) {
			return null;
		}

		return getResources().getDrawable(resId, getTheme()).mutate();
    }

    public static class PopupMenuItem {
    	public final String text;
    	public final String href;
    	public PopupMenuItem(String text, String href) {
    		this.text = text;
    		this.href = href;
    	}
    }

	private void showPopupMenuFromParams(View port, String cmdParam) {
		showPopupMenu(port, new PopupMenuItemsDecoder().decode(cmdParam));
	}

	/**
	 * Each item follows its own href, anchored at the same view.
	 */
	protected void showPopupMenu(final View port, PopupMenuItem[] items) {
		if(port == null) return;
		PopupMenu menu = new PopupMenu(this, port);
		for(final PopupMenuItem item : items) {
			Menu m = menu.getMenu();
			final MenuItem menuItem = m.add(item.text);
			final String href = item.href;
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					followHref(port, href);
					return true;
				}
			});
		}
		menu.show();
	}
	
	/**
	 * Turns a decoded table into menu items. Column 0 holds the text and column 1 the href. Extra
	 * columns are ignored, and a line without a column 1 adds no item.
	 */
	private static class PopupMenuItemsDecoder extends BaseDecoder<PopupMenuItem[]> {
		private List<PopupMenuItem> mItems;
		private String mCurText;

		public PopupMenuItemsDecoder() {
			super(':', ';', '\0');
		}
		
		@Override
		protected void onBegin() {
			mItems = new ArrayList<>();		
		}

		@Override
		protected void onCell(int line, int column, String cellValue) {
			if(column == 0) {
				// Kept until column 1 of the same line arrives.
				mCurText = cellValue;
			} else if(column == 1) {
				mItems.add(new PopupMenuItem(mCurText, cellValue));
			}
		}

		@Override
		protected PopupMenuItem[] onEnd() {
			// Items come out in the order they were decoded.
			PopupMenuItem[] ret = new PopupMenuItem[mItems.size()];
			mItems.toArray(ret);
			return ret;
		}
	}
}
