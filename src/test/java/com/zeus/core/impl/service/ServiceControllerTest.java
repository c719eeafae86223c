/*
 * Drives ServiceController through a game's calls under Robolectric and checks, from what the
 * services record, which calls reach which services and in what order. setUp initialises ZeusSDK
 * with the test application, which builds the controller's registry from the service config. It
 * then keeps the service under key recording and the first entry of list stats. Both are
 * RecordingService instances, so assertBothGot can compare their event lists in one step.
 * PlainService records only destroy, while ThrowingService and PrivateService stand for config
 * entries whose class cannot be built.
 */
package com.zeus.core.impl.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.AuthCallback;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.PersonalizedSwitchListener;
import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.base.SpecialPrivatePolicyCallback;
import com.zeus.core.impl.base.lifecycle.IActivityLifecycle;
import com.zeus.core.impl.config.ServiceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs the library as a game joins it: ZeusSDK init with src/test/resources/zeus_service_config.json,
 * then the calls on ServiceController. The services below are the game's part and only record what
 * reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceControllerTest {
    private Application app;
    private ServiceController controller;
    /**
     * Each test gets fresh objects here, because every init replaces the registered services, as
     * initAgainRebuildsTheRegistryFromTheConfig checks.
     */
    private RecordingService single;
    private RecordingService listed;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Must run before the lookups below so they see the registry built from the config; the
        // casts throw if recording or stats[0] maps to another class.
        ZeusSDK.getInstance().init(app);
        controller = ServiceController.getInstance();
        single = (RecordingService) controller.getService("recording");
        // Only stats[0] is a RecordingService; stats[1] is a PlainService that records destroy
        // alone.
        listed = (RecordingService) controller.getServiceList("stats").get(0);
    }

    @Test
    public void initBuildsTheRegistryFromTheConfig() {
        PlainService plain = (PlainService) controller.getService("plain");
        List<IService> stats = controller.getServiceList("stats");
        // Two entries, in the order of the config array: the recorder first, then a PlainService.
        assertEquals(2, stats.size());
        assertSame(listed, stats.get(0));
        assertEquals(PlainService.class, stats.get(1).getClass());
        // Every built service, single or listed, got the application context passed to
        // ZeusSDK.init, not a copy or an Activity.
        for (PlainService service : Arrays.asList(single, plain, listed, (PlainService) stats.get(1))) {
            assertSame(app, service.initContext);
        }
        // The class name comes from the config by key, not from the built object.
        assertEquals(RecordingService.class.getName(), controller.getServiceClassName("recording"));
        // assertSame, not assertEquals: the controller hands out ServiceConfig's own map.
        assertSame(ServiceConfig.getServiceConfig(), controller.getConfigMap());
    }

    /**
     * Calls each lifecycle method once and expects both recorders to log the same calls in the
     * same order with the very argument objects; onBackPressed has its own test.
     */
    @Test
    public void activityCallbacksReachLifecycleServices() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Intent intent = new Intent("new");
        Intent data = new Intent("result");
        String[] permissions = {"android.permission.CAMERA"};
        // Arrays inside the recorded lists compare by identity, so the expected call must use
        // these same array objects.
        int[] grants = {0};
        Configuration config = new Configuration();
        controller.onCreate(activity);
        controller.onStart();
        controller.onRestart();
        controller.onResume();
        controller.onPause();
        controller.onStop();
        controller.onDestroy();
        controller.onNewIntent(intent);
        controller.onActivityResult(1, 2, data);
        controller.onRequestPermissionsResult(3, permissions, grants);
        controller.onConfigurationChanged(config);
        assertBothGot(call("onCreate", activity), call("onStart"), call("onRestart"), call("onResume"),
                call("onPause"), call("onStop"), call("onDestroy"), call("onNewIntent", intent),
                call("onActivityResult", 1, 2, data), call("onRequestPermissionsResult", 3, permissions, grants),
                call("onConfigurationChanged", config));
    }

    @Test
    public void backPressAsksEveryServiceAndAnswersWhetherOneHandledIt() {
        // With neither recorder handling the press, the answer is false.
        assertFalse(controller.onBackPressed());
        single.handlesBack = true;
        // Once any service returns true the answer is true, yet both presses still reach both
        // recorders.
        assertTrue(controller.onBackPressed());
        assertBothGot(call("onBackPressed"), call("onBackPressed"));
    }

    @Test
    public void authSuccessReachesAuthCallbacks() {
        controller.onAuthSuccess();
        assertBothGot(call("onAuthSuccess"));
    }

    @Test
    public void personalizedSwitchReachesListenersWithItsValue() {
        // The false passed in arrives unchanged at every listener, not a cached value.
        controller.personalizedSwitch(false);
        assertBothGot(call("personalizedSwitch", false));
    }

    /**
     * First agreement: zeus_cache has no close_personalized key, ZeusCache reads false, and
     * listeners get personalizedSwitch(true) before onPrivacyPolicyAgree. After the key is set
     * true, the second agreement pushes false, so the pushed value is the inverse of
     * close_personalized.
     */
    @Test
    public void privacyAgreementPushesTheCachedSwitchFirst() {
        controller.onPrivacyPolicyAgree();
        // commit writes synchronously, so the next agreement reads the new value.
        app.getSharedPreferences("zeus_cache", Context.MODE_PRIVATE).edit()
                .putBoolean("close_personalized", true).commit();
        controller.onPrivacyPolicyAgree();
        assertBothGot(call("personalizedSwitch", true), call("onPrivacyPolicyAgree"),
                call("personalizedSwitch", false), call("onPrivacyPolicyAgree"));
        // The SDK's privacy start-up runs once in a process, however often the player agrees.
        assertTrue(ShadowLog.getLogsForTag("PrivacyInitializer").size() <= 1);
    }

    /**
     * The Activity overload passes that Activity on; no personalizedSwitch precedes it and the
     * argument-free onPrivacyPolicyAgree is not called.
     */
    @Test
    public void specialPrivacyAgreementPassesTheActivityAndNoSwitch() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        controller.onPrivacyPolicyAgree(activity);
        assertBothGot(call("onPrivacyPolicyAgree", activity));
    }

    @Test
    public void destroyDestroysEveryServiceAndEmptiesTheRegistries() {
        // Fetched before destroy, because the registries are empty after it.
        PlainService plain = (PlainService) controller.getService("plain");
        PlainService listedPlain = (PlainService) controller.getServiceList("stats").get(1);
        controller.destroy();
        // This onResume reaches nobody: the recorders hold only destroy afterwards.
        controller.onResume();
        assertBothGot(call("destroy"));
        // Each of the four built services gets destroy exactly once, so single and listed entries
        // are distinct objects.
        assertEquals(Collections.singletonList(call("destroy")), plain.events);
        assertEquals(Collections.singletonList(call("destroy")), listedPlain.events);
        assertNull(controller.getService("recording"));
        // After destroy the list lookup answers null, not an empty list.
        assertNull(controller.getServiceList("stats"));
    }

    @Test
    public void badConfigEntriesAreSkippedAndTheRestRegistered() {
        // These keys map to classes that cannot be built as services; each is skipped without
        // stopping init.
        for (String key : Arrays.asList("missing", "notService", "throwing", "private")) {
            assertNull(key, controller.getService(key));
        }
        // Only recording and plain remain in the single-service map.
        assertEquals(2, controller.getServices().size());
        // The config keeps the bad class name even though no service was built for it.
        assertEquals("com.zeus.core.impl.service.NoSuchService", controller.getServiceClassName("missing"));
    }

    @Test
    public void aListOfFailedClassesIsEmptyAndAnEmptyListIsLeftOut() {
        // failed yields an empty list, not null, while empty yields no entry at all.
        assertEquals(Collections.emptyList(), controller.getServiceList("failed"));
        assertNull(controller.getServiceList("empty"));
    }

    @Test
    public void lookupsAnswerNullForEmptyAndUnknownKeys() {
        // null, empty and unknown keys all answer null from both lookups, with no exception
        // thrown.
        for (String key : Arrays.asList(null, "", "unknown")) {
            assertNull(controller.getService(key));
            assertNull(controller.getServiceList(key));
        }
    }

    @Test
    public void initAgainRebuildsTheRegistryFromTheConfig() {
        // Entries added through the live maps must vanish on the next init.
        controller.getServices().put("extra", new PlainService());
        controller.getServiceLists().put("extra", new ArrayList<IService>());
        ZeusSDK.getInstance().init(app);
        assertNull(controller.getService("extra"));
        assertNull(controller.getServiceList("extra"));
        // A new recorder object shows that init rebuilds the registry rather than adding to it.
        assertNotSame(single, controller.getService("recording"));
    }

    /**
     * Both recorders must match the same expected calls exactly, so an extra, missing or reordered
     * call in either one fails.
     */
    private void assertBothGot(List<?>... calls) {
        assertEquals(Arrays.asList(calls), single.events);
        assertEquals(Arrays.asList(calls), listed.events);
    }

    /**
     * A call is its method name followed by its arguments; List.equals compares them element by
     * element.
     */
    private static List<Object> call(Object... parts) {
        return Arrays.asList(parts);
    }

    /**
     * Keeps the context that init received, for the identity checks, and records destroy as its
     * only event.
     */
    public static class PlainService implements IService {
        Context initContext;
        final List<List<Object>> events = new ArrayList<List<Object>>();

        @Override
        public void init(Context context) {
            initContext = context;
        }

        @Override
        public void destroy() {
            events.add(call("destroy"));
        }
    }

    /**
     * Logs each callback of the five listener interfaces as its name plus arguments, in arrival
     * order.
     */
    public static class RecordingService extends PlainService implements IActivityLifecycle, AuthCallback,
            PrivatePolicyCallback, SpecialPrivatePolicyCallback, PersonalizedSwitchListener {
        /**
         * What onBackPressed answers; false until a test sets it.
         */
        boolean handlesBack;

        @Override
        public void onCreate(Activity activity) {
            events.add(call("onCreate", activity));
        }

        @Override
        public void onStart() {
            events.add(call("onStart"));
        }

        @Override
        public void onRestart() {
            events.add(call("onRestart"));
        }

        @Override
        public void onResume() {
            events.add(call("onResume"));
        }

        @Override
        public void onPause() {
            events.add(call("onPause"));
        }

        @Override
        public void onStop() {
            events.add(call("onStop"));
        }

        @Override
        public void onDestroy() {
            events.add(call("onDestroy"));
        }

        @Override
        public void onNewIntent(Intent intent) {
            events.add(call("onNewIntent", intent));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            events.add(call("onActivityResult", requestCode, resultCode, data));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            events.add(call("onRequestPermissionsResult", requestCode, permissions, grantResults));
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            events.add(call("onConfigurationChanged", newConfig));
        }

        @Override
        public boolean onBackPressed() {
            events.add(call("onBackPressed"));
            return handlesBack;
        }

        @Override
        public void onAuthSuccess() {
            events.add(call("onAuthSuccess"));
        }

        @Override
        public void onPrivacyPolicyAgree() {
            events.add(call("onPrivacyPolicyAgree"));
        }

        @Override
        public void onPrivacyPolicyAgree(Activity activity) {
            events.add(call("onPrivacyPolicyAgree", activity));
        }

        @Override
        public void personalizedSwitch(boolean isOn) {
            events.add(call("personalizedSwitch", isOn));
        }
    }

    /**
     * Its constructor throws, so building it by class name fails and its key gets no service.
     */
    public static class ThrowingService extends PlainService {
        public ThrowingService() {
            throw new IllegalStateException("broken service");
        }
    }

    /**
     * Without the public no-arg constructor that IService asks for, its config key gets no
     * service.
     */
    public static class PrivateService extends PlainService {
        private PrivateService() {
        }
    }
}
