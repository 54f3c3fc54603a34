/*
 * Base fragment that hosts at most one child AppFragment in its child fragment manager and tracks
 * its own visibility in a private LifecycleRegistry: RESUMED while on screen with no child above
 * it, CREATED while a child covers it or it is paused, and DESTROYED once finished. A child's
 * onAttach calls the parent's onAppFragmentChildAttach, which steps the parent down. The child's
 * finish pops the back stack and then posts the detach notice and the result delivery, which step
 * the parent back up and route the result by request code. Work that arrives while not resumed
 * waits in deferredQueue until onResume. Starts made when not RESUMED, and finishes made after
 * state saving, are parked in AfterSaveStateDataSaver under fragmentId and replayed by
 * onFragmentVisible.
 */
package com.soldelix.tonot.uibase.frags;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import com.soldelix.tonot.common.screen.RunnableQueue;
import com.soldelix.tonot.res.R;
import com.soldelix.tonot.uibase.request.FragmentRequest;
import com.soldelix.tonot.uibase.state.AfterSaveStateDataSaver;
import com.umeng.analytics.MobclickAgent;
import com.veldafen.olog.OLog;

import java.util.List;

public abstract class AppFragment extends Fragment implements ChildFragmentHost, ChildFragmentListener, FragmentResultListener {

    private static final String TAG = "AppFragment";

    public static final String FRAGMENT_KEEP_STATUS_BAR = "fragment_keep_status_bar";
    public static final String FRAGMENT_DISABLE_DEFAULT_TRANSIT_ANIM = "fragment_disable_default_transit_anim";

    public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
    public static final int RESULT_OK = Activity.RESULT_OK;

    /**
     * Argument key for the request code; its presence marks a fragment started for result, which
     * is what deliverResult and getRequestCode test.
     */
    public static final String KEY_REQ_CODE = "appfragment:reqcode";

    /**
     * Argument keys for animation resource ids read by startFragment; a missing key reads as 0,
     * and when all four are 0 no custom animations are set.
     */
    public static final String FRAGMENT_TRANSIT_ANIM_ENTER = "fragment_transit_anim_enter";
    public static final String FRAGMENT_TRANSIT_ANIM_EXIT = "fragment_transit_anim_exit";
    public static final String FRAGMENT_TRANSIT_ANIM_POP_ENTER = "fragment_transit_anim_pop_enter";
    public static final String FRAGMENT_TRANSIT_ANIM_POP_EXIT = "fragment_transit_anim_pop_exit";

    /**
     * Stays RESULT_CANCELED with null data unless setResult is called before the fragment
     * finishes.
     */
    private int mResultCode = RESULT_CANCELED;
    private Bundle mResultData = null;

    /**
     * True between onResume and the next onPause or onSaveInstanceState; while false,
     * runWhenResumed and setFragmentVisible queue their work instead of running it.
     */
    private boolean resumed = false;

    /**
     * Set by onSaveInstanceState and cleared in onResume; while set, doFinish records a pending
     * finish instead of popping the back stack.
     */
    private boolean stateSaved = false;

    private boolean finishOnKeyBack = true;

    /**
     * Key for entries in AfterSaveStateDataSaver; it is saved and restored with the instance
     * state, so a recreated fragment finds the finish and starts parked under its earlier id.
     */
    private String fragmentId = toString();

    /**
     * The one child AppFragment currently shown above this one, set on child attach and cleared on
     * child detach; startFragment refuses a second child while it is set.
     */
    private AppFragment childFragment = null;

    /**
     * Separate from the Fragment's own lifecycle and returned by getLifecycle, so observers see
     * on-screen visibility rather than the plain fragment state.
     */
    private LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    private FragmentResultListener resultListener = null;
    private ChildFragmentListener childListener = null;
    /**
     * Maps a request code to the child that asked for it, so onFragmentFinish can forward the
     * result; a second request with the same code replaces the first requester.
     */
    private SparseArray<AppChildFragment> resultCallbacks = new SparseArray<>();

    private RunnableQueue deferredQueue = new RunnableQueue();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read only for a root fragment; isInScreen of a nested fragment asks the parent chain
     * instead.
     */
    private boolean inScreen = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starting in CREATED lets the check in onResume move the registry to RESUMED and fire
        // onFragmentVisible on the first resume.
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);

        // On recreation the saved id, lifecycle state and root in-screen flag are restored; the
        // restored state overrides the CREATED mark set just above.
        if (savedInstanceState != null) {
            fragmentId = savedInstanceState.getString("appfragment:id");
            Lifecycle.State state = (Lifecycle.State) savedInstanceState.getSerializable("appfragment:state");
            mLifecycleRegistry.markState(state);
            inScreen = savedInstanceState.getBoolean("appfragment:inscreen");
        }
        OLog.debug(TAG, "onViewCreated, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
    }

    /**
     * if you will intercept the key down event, override this method
     *
     * @param keyCode action key code
     * @param event   action event
     * @return true if intercept or false
     */
    protected boolean interceptKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Key events reach the deepest child first, so only the topmost fragment reacts; otherwise the
     * interceptKeyDown hook runs, and then back starts a posted finish when finishOnKeyBack is
     * true.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 有子界面时直接转发到子界面
        if (childFragment != null) {
            return childFragment.onKeyDown(keyCode, event);
        }

        if (interceptKeyDown(keyCode, event)) {
            return true;
        }

        // to close ourselves
        if (finishOnKeyBack && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returns true only when a child consumes the key up; this fragment itself never consumes
        // one.
        return childFragment != null && childFragment.onKeyUp(keyCode, event);
    }

    public void setFinishOnKeyBack(boolean finish) {
        finishOnKeyBack = finish;
    }

    /**
     * 当fragment被被显示时调用，可能会被调用多次
     */
    @CallSuper
    protected void onFragmentVisible() {
        OLog.info(TAG, "onFragmentVisible, " + fragmentId);
        if (fragmentId != null) {
            // try to run pending action first
            String clzFinish = AfterSaveStateDataSaver.getInstance().getPendingFinishFragment(fragmentId);
            // A pending finish applies only when it was recorded by the same class, compared by
            // Class.toString(); the fragment then finishes, the entry is removed, and no parked
            // start runs.
            if (clzFinish != null && clzFinish.equals(getClass().toString())) {
                finish();
                AfterSaveStateDataSaver.getInstance().remove(fragmentId);
                return; // if finish, no pending action should run

            } else {
                // Parked starts are removed before replay and each is posted, so it runs after
                // this callback returns; each caller here moves the registry to RESUMED first, so
                // startFragment normally adds the fragment directly instead of parking it again.
                List<Bundle> actions = AfterSaveStateDataSaver.getInstance().getPendingActions(fragmentId);
                if (actions != null) {
                    AfterSaveStateDataSaver.getInstance().remove(fragmentId);
                    for (Bundle pendingBundle : actions) {
                        mainHandler.post(new PendingStart(pendingBundle));
                    }
                }
            }
        }
    }

    /**
     * 将root fragment的状态更新成isVisible，默认是不可见的
     */
    public void setRootFragInScreen(boolean isVisible) {
        inScreen = isVisible;
    }

    /**
     * A fragment counts as on screen only while it is resumed and, walking up the parents, while
     * the root's inScreen flag is set; a nested instance needs an AppFragment parent for the cast
     * to succeed.
     */
    private boolean isInScreen() {
        if (!resumed) {
            return false;
        }

        if (getParentFragment() == null) {
            return inScreen;
        }
        return ((AppFragment) getParentFragment()).isInScreen();
    }

    /**
     * 当fragment从可见变成不可见时调用，可能会被调用多次, childFragment为null时表示AppFragment被隐藏
     */
    @CallSuper
    protected void onFragmentInvisible(AppFragment childFragment) {
        OLog.info(TAG, "onFragmentInvisible, " + fragmentId);
    }

    @Override
    public void finishChildFragment() {
        // Finishes the current child through a posted finish; does nothing when there is no child.
        if (childFragment != null) {
            childFragment.finish(true);
        }
    }

    @Override
    @CallSuper
    public void onAppFragmentChildDetach() {
        // Reached from a finished child's posted notifyParentDetached. isInScreen is false unless
        // resumed, so inside this branch runWhenResumed runs the visible callback at once; off
        // screen, the registry stays CREATED until a later onResume or setFragmentVisible.
        childFragment = null;

        if (isInScreen()) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            runWhenResumed(this::runDelayedVisible);
            OLog.debug(TAG, "onAppFragmentChildDetach, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
        }
    }

    private void runDelayedVisible() {
        onFragmentVisible();
        OLog.debug(TAG, "delay visible action, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
    }

    public boolean isFragmentVisible() {
        // True only while RESUMED, that is, while on screen with no child covering it.
        return mLifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED;
    }

    public boolean isDestroyed() {
        return mLifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED;
    }

    @Override
    @CallSuper
    public void onAppFragmentChildAttach(AppFragment fragment) {
        // Called from the child's onAttach; the child is not resumed yet, so its
        // setFragmentVisible is queued until its onResume. This fragment moves to CREATED and
        // reports itself invisible, passing the child, now or at its next resume.
        childFragment = fragment;
        childFragment.setFragmentVisible();

        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        runWhenResumed(this::runDelayedInvisible);
        OLog.debug(TAG, "onAppFragmentChildAttach, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
    }

    private void runDelayedInvisible() {
        onFragmentInvisible(childFragment);
        OLog.debug(TAG, "delay invisible action, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a fragment that was visible steps down and reports invisible, so a fragment already
        // covered by a child is not reported a second time.
        if (mLifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            onFragmentInvisible(null);
        }
        resumed = false;
        OLog.debug(TAG, "onPause, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
        // Ends the analytics page session that onResume opened, keyed by class name.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing stateSaved lets finish pop the back stack directly again.
        stateSaved = false;
        resumed = true;

        // Queued work runs before the visibility check; a queued setFragmentVisible may already
        // reach RESUMED, and the check below then skips a second onFragmentVisible.
        deferredQueue.runAll();

        // Covers the first resume and a resume after onPause: with no child and state CREATED, the
        // fragment becomes visible.
        if (childFragment == null && mLifecycleRegistry.getCurrentState() == Lifecycle.State.CREATED) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            onFragmentVisible();
        }

        OLog.debug(TAG, "onResume, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
        MobclickAgent.onPageStart(getClass().getName());
    }

    void runWhenResumed(Runnable action) {
        // Runs the action now when resumed, otherwise queues it for the next onResume.
        if (!resumed) {
            deferredQueue.enqueue(action);
        } else {
            action.run();
        }
    }

    public void setFragmentVisible() {
        // Re-queues itself until resumed and does nothing while the root is off screen; otherwise
        // visibility goes down to the deepest child, so only the top fragment becomes RESUMED.
        if (!resumed) {
            OLog.d(TAG, "setFragmentVisible");
            deferredQueue.enqueue(this::setFragmentVisible);
            return;
        }

        OLog.debug(TAG, "root of %s is %b", fragmentId, isInScreen());
        if (!isInScreen()) {
            OLog.d(TAG, "not in screen");
            return;
        }

        if (childFragment == null) {
            mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            onFragmentVisible();

        } else {
            childFragment.setFragmentVisible();
        }

        OLog.debug(TAG, "setFragmentVisible, %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Results and child notices go to the parent fragment when nested and to the activity at
        // the root, each only if that object implements the interface; the listener is then told
        // of the attach, which for an AppFragment parent records this as its child.
        Fragment parent = getParentFragment();
        if (parent == null) {
            if (activity instanceof FragmentResultListener) {
                resultListener = (FragmentResultListener) activity;
            }

            if (activity instanceof ChildFragmentListener) {
                childListener = (ChildFragmentListener) activity;
            }

        } else {
            if (parent instanceof FragmentResultListener) {
                resultListener = (FragmentResultListener) parent;
            }

            if (parent instanceof ChildFragmentListener) {
                childListener = (ChildFragmentListener) parent;
            }
            OLog.info(TAG, "show %s, parent: %s", getClass(), parent.getClass());
        }

        if (childListener != null) {
            childListener.onAppFragmentChildAttach(this);
        }
    }

    public void startFragmentForResult(int reqCode, Class<? extends AppFragment> fragmentClass, Bundle params) {
        Fragment fragment = null;
        try {
            // Built through the public no-argument constructor; if that fails the error is logged
            // and nothing starts.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            OLog.error(TAG, "unable instantiate Fragment, " + e.getMessage());
        }

        if (fragment != null) {
            if (params == null) {
                params = new Bundle();
            }

            // The request code goes into the caller's params bundle, or a new one when params is
            // null, and comes back through deliverResult.
            params.putInt(KEY_REQ_CODE, reqCode);
            fragment.setArguments(params);
            startFragment(fragment);
        }
    }

    public void startFragmentForResult(int reqCode, FragmentRequest fragmentRequest) {
        startFragmentForResult(reqCode, fragmentRequest.getFragmentClass(), fragmentRequest.getParams());
    }

    public void startFragment(Fragment fragment) {
        // Only one child at a time: a second start is logged and dropped, not queued.
        if (childFragment != null) {
            OLog.error(TAG, "This AppFragment already have a children, can't add one more!");
            return;
        }

        // Guarantees non-null arguments, which a parked start needs because PendingStart drops
        // entries without params.
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }

        OLog.debug(TAG, "startFragment %s mFragState: %s", fragmentId, mLifecycleRegistry.getCurrentState());
        // 在宿主还未onResume的时候不启动界面
        if (mLifecycleRegistry.getCurrentState() != Lifecycle.State.RESUMED) {
            // Only the class and arguments are parked, keyed by fragmentId, and this instance is
            // dropped; onFragmentVisible later rebuilds it through the no-argument constructor.
            Bundle pendingBundle = new Bundle();
            pendingBundle.putSerializable("statedatasaver:fragclass", fragment.getClass());
            pendingBundle.putBundle("statedatasave:fragparams", fragment.getArguments());
            AfterSaveStateDataSaver.getInstance().addPendingAction(fragmentId, pendingBundle);

        } else {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            Bundle param = fragment.getArguments();
            if (param != null) {
                int enterAnim = param.getInt(FRAGMENT_TRANSIT_ANIM_ENTER, 0);
                int exitAnim = param.getInt(FRAGMENT_TRANSIT_ANIM_EXIT, 0);
                int popEnter = param.getInt(FRAGMENT_TRANSIT_ANIM_POP_ENTER, 0);
                int popExit = param.getInt(FRAGMENT_TRANSIT_ANIM_POP_EXIT, 0);
                // For example, enter set and the other three absent passes (enter, 0, 0, 0); with
                // all four at 0 the transaction keeps its default animations.
                if (enterAnim != 0 || exitAnim != 0 || popEnter != 0 || popExit != 0) {
                    ft.setCustomAnimations(enterAnim, exitAnim, popEnter, popExit);
                }
            }

            // The fragment goes into the child manager's container and onto its back stack, so the
            // child's doFinish pops it from this manager; its onAttach calls back
            // onAppFragmentChildAttach.
            ft.add(R.id.fl_fragment_content_container, fragment, null);
            ft.addToBackStack(fragment.toString());
            ft.commit();
        }
    }

    public void setResult(int resultCode) {
        synchronized (this) {
            mResultCode = resultCode;
            // The one-argument form also clears any earlier result data.
            mResultData = null;
        }
    }

    public void setResult(int resultCode, Bundle data) {
        synchronized (this) {
            mResultCode = resultCode;
            mResultData = data;
        }
    }

    public void finish(boolean delay) {
        // With delay, doFinish is posted to the main looper and runs after the current message,
        // such as the key event that triggered it.
        if (delay) {
            new Handler(Looper.getMainLooper()).post(this::doFinish);
        } else {
            doFinish();
        }
    }

    public void finish() {
        finish(true);
    }

    protected void doFinish() {
        // A finish after the fragment is already DESTROYED is ignored, so a repeated back press
        // cannot pop twice.
        if (mLifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED) {
            OLog.info(TAG, "%s has been destroyed.", fragmentId);
            return;
        }

        if (stateSaved) {
            // 如果状态已经被保存，将finish放入后续事件里面去处理
            AfterSaveStateDataSaver.getInstance().addPendingFinish(fragmentId, getClass().toString());
            return;
        }

        // DESTROYED is marked before the pop, so isDestroyed and any repeated finish see it at
        // once.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        onFragmentInvisible(null);

        FragmentManager fragManager = null;
        Fragment parent = getParentFragment();
        // A root fragment is popped from the activity's manager, a nested one from its parent's
        // child manager, provided the parent is still added.
        if (parent == null) {
            if (getActivity() != null) {
                fragManager = getActivity().getSupportFragmentManager();
            }

        } else {
            if (parent.isAdded()) {
                fragManager = parent.getChildFragmentManager();
            }
        }

        if (fragManager == null) {
            OLog.error(TAG, "try to finish fragment, but fragment manager is null");
        } else {
            // popBackStack removes that manager's most recent entry. The two posts run in order,
            // so the parent clears its child and becomes visible before the result reaches
            // onFragmentFinish; without a manager neither is sent.
            fragManager.popBackStack();
            new Handler(Looper.getMainLooper()).post(this::notifyParentDetached);
            new Handler(Looper.getMainLooper()).post(this::deliverResult);
        }
    }

    private void notifyParentDetached() {
        if (childListener != null) {
            childListener.onAppFragmentChildDetach();
        }
    }

    private void deliverResult() {
        // Only fragments carrying KEY_REQ_CODE report a result, and the fragment's whole arguments
        // bundle goes along as the token.
        if (resultListener != null && getArguments() != null && getArguments().get(KEY_REQ_CODE) != null) {
            int reqCode = getArguments().getInt(KEY_REQ_CODE);
            resultListener.onFragmentFinish(reqCode, mResultCode, getArguments(), mResultData);
        }
    }

    @Override
    @CallSuper
    public void onFragmentFinish(int reqCode, int resultCode, Bundle token, Bundle result) {
        OLog.debug(TAG, "onFragmentResult, reqCode: %d, result: %d", reqCode, resultCode);
        // Forwards the result to the child that requested it and drops that entry, so each
        // registration gets at most one result; codes with no registered child are only logged.
        AppChildFragment childFragment = resultCallbacks.get(reqCode);
        if (childFragment != null) {
            childFragment.onFragmentFinish(reqCode, resultCode, token, result);
            resultCallbacks.remove(reqCode);
        }
    }

    protected boolean hasChildFragment() {
        return childFragment != null;
    }

    protected boolean shouldInterceptBack() {
        return false;
    }

    @Override
    public void startFragmentForResult(AppChildFragment requester, int reqCode, Class<? extends AppFragment> fragmentClass, Bundle params) {
        // Registers the requesting child under reqCode before starting, so the result returns to
        // it through onFragmentFinish.
        resultCallbacks.put(reqCode, requester);
        startFragmentForResult(reqCode, fragmentClass, params);
    }

    @Override
    public void startFragmentForResult(AppChildFragment requester, int reqCode, FragmentRequest fragmentRequest) {
        resultCallbacks.put(reqCode, requester);
        startFragmentForResult(reqCode, fragmentRequest);
    }

    @Override
    public void startFragment(AppChildFragment requester, Fragment fragment) {
        // Starts without registering the requester, so no result is routed back to it.
        startFragment(fragment);
    }

    @Override
    public boolean isParentHaveChildren() {
        return childFragment != null;
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("appfragment:id", fragmentId);
        outState.putSerializable("appfragment:state", mLifecycleRegistry.getCurrentState());
        outState.putBoolean("appfragment:inscreen", inScreen);

        OLog.debug(TAG, "onSaveInstanceState %s, state: %s", fragmentId, mLifecycleRegistry.getCurrentState());
        // After saving, the fragment acts as not resumed: runWhenResumed queues work and doFinish
        // parks finishes until onResume.
        resumed = false;
        stateSaved = true;
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    protected int getRequestCode() {
        // Returns -1 when the fragment was not started for result.
        int reqCode = -1;
        if (getArguments() != null && getArguments().get(KEY_REQ_CODE) != null) {
            reqCode = getArguments().getInt(KEY_REQ_CODE);
        }
        return reqCode;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Replays a start parked by startFragment; the keys read here must match the ones written
     * there.
     */
    class PendingStart implements Runnable {
        Bundle pendingBundle;

        PendingStart(Bundle bundle) {
            pendingBundle = bundle;
        }

        @Override
        public void run() {
            Class clz = (Class) pendingBundle.getSerializable("statedatasaver:fragclass");
            Bundle params = pendingBundle.getBundle("statedatasave:fragparams");
            // Entries lacking the class or params are dropped silently.
            if (clz == null || params == null) {
                return;
            }

            Fragment fragment = null;
            try {
                fragment = (Fragment) clz.newInstance();
            } catch (Exception e) {
                OLog.error(TAG, "start pending fragment failed, " + e.getMessage());
            }
            if (fragment != null) {
                fragment.setArguments(params);
                // startFragment may park the fragment again if the host is not RESUMED at this
                // point.
                startFragment(fragment);
            }
        }
    }
}
