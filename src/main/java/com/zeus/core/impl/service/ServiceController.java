/*
 * Builds a registry of plug-in services whose class names come from ServiceConfig, then fans each
 * host callback out to them. init reads two config maps: one maps a key to a single class name,
 * the other maps a key to a list of class names. It creates each class by reflection, calls its
 * init with the given Context and stores it in services or serviceLists. Each callback method then
 * walks services first and serviceLists second, and forwards the call only to instances that
 * implement the matching interface. The one shared instance comes from getInstance, and only init
 * fills the maps, so lookups and callbacks before init, or after destroy, find nothing to act on.
 */
package com.zeus.core.impl.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.zeus.core.impl.config.ServiceConfig;
import com.zeus.core.impl.ZeusSDK;
import com.zeus.core.impl.base.AuthCallback;
import com.zeus.core.impl.base.IService;
import com.zeus.core.impl.base.PersonalizedSwitchListener;
import com.zeus.core.impl.base.PrivatePolicyCallback;
import com.zeus.core.impl.base.SpecialPrivatePolicyCallback;
import com.zeus.core.impl.base.lifecycle.IActivityLifecycle;
import com.zeus.core.impl.cache.ZeusCache;
import com.zeus.core.impl.privacy.PrivacyInitializer;
import com.zeus.log.api.LogUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the same callback interfaces it dispatches, so a caller can treat the controller as
 * one service. Each call then reaches every loaded service that opts in by implementing that
 * interface.
 */
public class ServiceController implements IService, IActivityLifecycle, AuthCallback, PrivatePolicyCallback, SpecialPrivatePolicyCallback, PersonalizedSwitchListener {
    private static final String TAG = "com.zeus.core.impl.E.a";
    /**
     * Volatile so the double-checked lazy creation in getInstance gives other threads a fully
     * constructed object.
     */
    private static volatile ServiceController instance;
    private static final Object LOCK = new Object();
    /**
     * Maps a key to one live service and is filled by init from ServiceConfig.getServiceConfig. It
     * is a HashMap, so the order in which callbacks reach these services is HashMap iteration
     * order, not config order.
     */
    private Map<String, IService> services = new HashMap<String, IService>();
    /**
     * Maps a key to an ordered group of services built from ServiceConfig.getServiceListConfig.
     * Within one list, services keep the order of their class names in the config, minus any that
     * failed to load.
     */
    private Map<String, List<IService>> serviceLists = new HashMap<String, List<IService>>();

    private ServiceController() {
    }

    /**
     * The outer check skips locking once the instance exists. The inner check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static ServiceController getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ServiceController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when no service is loaded yet or the key is null or empty (TextUtils.isEmpty
     * covers both), and also when the key has no entry.
     */
    public IService getService(String key) {
        if (services != null
                && services.size() > 0
                && !TextUtils.isEmpty(key)) {
            return services.get(key);
        }
        return null;
    }

    /**
     * Reads the configured class name for a key straight from ServiceConfig. It therefore answers
     * even before init, or when that class failed to load and has no entry in services.
     */
    public String getServiceClassName(String key) {
        Map<String, String> serviceConfig = ServiceConfig.getServiceConfig();
        if (serviceConfig != null
                && serviceConfig.size() > 0) {
            return serviceConfig.get(key);
        }
        return null;
    }

    /**
     * Returns the list object stored by init itself. It has the same null cases as getService,
     * plus null for a key whose configured class-name list was null or empty, because init stores
     * nothing for those.
     */
    public List<IService> getServiceList(String key) {
        if (serviceLists != null
                && serviceLists.size() > 0
                && !TextUtils.isEmpty(key)) {
            return serviceLists.get(key);
        }
        return null;
    }

    /**
     * Calls destroy on every single service, then on every service in every list. It then clears
     * both maps, so later lookups return null and callbacks reach nothing until init runs again.
     */
    @Override
    public void destroy() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                entry.getValue().destroy();
            }
            // Cleared after the loop rather than inside it, because removing entries from a
            // HashMap while iterating its entry set throws ConcurrentModificationException.
            services.clear();
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        service.destroy();
                    }
                }
            }
            serviceLists.clear();
        }
    }

    /**
     * Must run before any callback can do useful work. Each call rebuilds both maps from the
     * current config, creating and initialising fresh instances.
     */
    @Override
    public void init(Context context) {
        LogUtils.d(TAG, "[Service Controller init] ");
        // Emptied first so a repeated call does not mix entries from an earlier config with the
        // new ones. The instances held before are released here without their destroy being
        // called.
        services.clear();
        serviceLists.clear();
        Map<String, String> serviceConfig = ServiceConfig.getServiceConfig();
        if (serviceConfig != null && serviceConfig.size() > 0) {
            LogUtils.d(TAG, "[Service Config] " + serviceConfig);
            for (Map.Entry<String, String> entry : serviceConfig.entrySet()) {
                String key = entry.getKey();
                String className = entry.getValue();
                LogUtils.d(TAG, "[find service] " + className);
                // createService returns null when the class is missing or cannot be built, and
                // instanceof is false for null. Such entries are skipped, and only the log line
                // records them.
                Object obj = createService(className);
                LogUtils.d(TAG, "[create service result] " + obj);
                // A class that loads but does not implement IService is still instantiated, then
                // discarded without init.
                if (obj instanceof IService) {
                    IService service = (IService) obj;
                    LogUtils.d(TAG, "[service init] " + service);
                    // init runs before the service is stored. An exception thrown by it leaves
                    // this method, so that service is never registered and the remaining config
                    // entries are not processed.
                    service.init(context);
                    services.put(key, service);
                }
            }
        }

        Map<String, List<String>> serviceListConfig = ServiceConfig.getServiceListConfig();
        if (serviceListConfig != null && serviceListConfig.size() > 0) {
            LogUtils.d(TAG, "[Service Config List] " + serviceListConfig);
            for (Map.Entry<String, List<String>> entry : serviceListConfig.entrySet()) {
                String key = entry.getKey();
                List<String> classNames = entry.getValue();
                LogUtils.d(TAG, "[find service list] " + classNames);
                // Keys whose class-name list is null or empty get no entry at all.
                if (classNames != null && classNames.size() > 0) {
                    // A new list per key, so each key's services stay separate and keep config
                    // order.
                    List<IService> serviceList = new ArrayList<IService>();
                    for (String name : classNames) {
                        LogUtils.d(TAG, "[find service] " + name);
                        Object obj = createService(name);
                        LogUtils.d(TAG, "[create service result] " + obj);
                        if (obj instanceof IService) {
                            IService service = (IService) obj;
                            LogUtils.d(TAG, "[service init] " + service);
                            service.init(context);
                            serviceList.add(service);
                        }
                    }
                    // Stored even when some or all classes failed. For example, names A and B with
                    // B missing give a one-element list holding A, and a key whose classes all
                    // failed maps to an empty list.
                    serviceLists.put(key, serviceList);
                }
            }
        }
    }

    /**
     * Every callback below uses the same two passes: single services first, then list services key
     * by key. Each service gets the call only if it implements the relevant interface, here
     * IActivityLifecycle.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onActivityResult(requestCode, resultCode, data);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reaches services that implement AuthCallback, whether they are registered singly or in a
     * list.
     */
    @Override
    public void onAuthSuccess() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof AuthCallback) {
                    ((AuthCallback) value).onAuthSuccess();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof AuthCallback) {
                            ((AuthCallback) service).onAuthSuccess();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every lifecycle-aware service is asked, even after one has already handled the event,
     * because there is no early return.
     */
    @Override
    public boolean onBackPressed() {
        // Turns true if any service returns true and never goes back to false. With three services
        // answering false, true, false, all three run and the method returns true.
        boolean handled = false;
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    if (((IActivityLifecycle) value).onBackPressed()) {
                        handled = true;
                    }
                }

            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            if (((IActivityLifecycle) service).onBackPressed()) {
                                handled = true;
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Forwards the new configuration as received to each IActivityLifecycle service.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onConfigurationChanged(newConfig);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onConfigurationChanged(newConfig);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes the same Activity to each lifecycle-aware service; this class keeps no reference to
     * it.
     */
    @Override
    public void onCreate(Activity activity) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onCreate(activity);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onCreate(activity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only forwards the activity event. It neither calls destroy on the services nor clears the
     * maps; only destroy does that.
     */
    @Override
    public void onDestroy() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onDestroy();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onDestroy();
                        }
                    }
                }
            }
        }
    }

    /**
     * The Intent is passed on as received, with no null check here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onNewIntent(intent);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onNewIntent(intent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the pause to lifecycle-aware services, single ones first and then list members.
     */
    @Override
    public void onPause() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onPause();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onPause();
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. PrivacyInitializer runs with the SDK context first. The stored
     * personalization choice is then pushed to services, and only after that do
     * PrivatePolicyCallback services hear of the agreement, so they see the switch state already
     * set.
     */
    @Override
    public void onPrivacyPolicyAgree() {
        PrivacyInitializer.init(ZeusSDK.getInstance().getContext());
        // The cache records whether personalization was closed, so the value is negated: a stored
        // true leads to personalizedSwitch(false).
        boolean isOn = !ZeusCache.getInstance().getBoolean("close_personalized");
        // Goes through this controller's own personalizedSwitch, so it reaches both single and
        // list services that implement PersonalizedSwitchListener.
        personalizedSwitch(isOn);
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof PrivatePolicyCallback) {
                    ((PrivatePolicyCallback) value).onPrivacyPolicyAgree();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof PrivatePolicyCallback) {
                            ((PrivatePolicyCallback) service).onPrivacyPolicyAgree();
                        }
                    }
                }
            }
        }
    }

    /**
     * The arrays are passed as the same references to each service in turn, so a change one
     * service makes to them is visible to the services called after it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onRequestPermissionsResult(requestCode, permissions, grantResults);
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the restart to each IActivityLifecycle service, single ones before list members.
     */
    @Override
    public void onRestart() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onRestart();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onRestart();
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the resume to each lifecycle-aware service, single ones first.
     */
    @Override
    public void onResume() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onResume();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onResume();
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the start to each lifecycle-aware service, single ones first.
     */
    @Override
    public void onStart() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onStart();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onStart();
                        }
                    }
                }
            }
        }
    }

    /**
     * Forwards the stop to each lifecycle-aware service, single ones first.
     */
    @Override
    public void onStop() {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof IActivityLifecycle) {
                    ((IActivityLifecycle) value).onStop();
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof IActivityLifecycle) {
                            ((IActivityLifecycle) service).onStop();
                        }
                    }
                }
            }
        }
    }

    /**
     * Also called from onPrivacyPolicyAgree. When called directly, it only forwards the flag and
     * writes nothing to ZeusCache.
     */
    @Override
    public void personalizedSwitch(boolean isOn) {
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof PersonalizedSwitchListener) {
                    ((PersonalizedSwitchListener) value).personalizedSwitch(isOn);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof PersonalizedSwitchListener) {
                            ((PersonalizedSwitchListener) service).personalizedSwitch(isOn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns what ServiceConfig.getServiceConfig returns, the same map init reads.
     */
    public Map<String, String> getConfigMap() {
        return ServiceConfig.getServiceConfig();
    }

    /**
     * Returns the map field itself, so a caller's changes alter what getService and every callback
     * see.
     */
    public Map<String, IService> getServices() {
        return services;
    }

    /**
     * Returns the list map field itself, with the same effect as getServices for list services.
     */
    public Map<String, List<IService>> getServiceLists() {
        return serviceLists;
    }

    // Instantiates the named class through its no-arg constructor; null if that fails.
    private static Object createService(String name) {
        // A missing class is caught separately here. Both failure paths end in null, which init
        // treats as "skip this entry".
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            // Only a no-argument constructor is looked up. A class without one throws
            // NoSuchMethodException, and a constructor not accessible from here fails in
            // newInstance; both are caught below.
            Constructor<?> constructor = serviceClass.getDeclaredConstructor();
            return constructor.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This variant takes an Activity. It runs PrivacyInitializer the same way, but unlike the
     * no-argument version it neither reads the cache nor calls personalizedSwitch. It reaches only
     * services that implement SpecialPrivatePolicyCallback.
     */
    @Override
    public void onPrivacyPolicyAgree(Activity activity) {
        PrivacyInitializer.init(ZeusSDK.getInstance().getContext());
        if (services != null && services.size() > 0) {
            for (Map.Entry<String, IService> entry : services.entrySet()) {
                IService value = entry.getValue();
                if (value instanceof SpecialPrivatePolicyCallback) {
                    ((SpecialPrivatePolicyCallback) value).onPrivacyPolicyAgree(activity);
                }
            }
        }

        if (serviceLists != null && serviceLists.size() > 0) {
            for (Map.Entry<String, List<IService>> entry : serviceLists.entrySet()) {
                List<IService> value = entry.getValue();
                if (value != null) {
                    for (IService service : value) {
                        if (service instanceof SpecialPrivatePolicyCallback) {
                            ((SpecialPrivatePolicyCallback) service).onPrivacyPolicyAgree(activity);
                        }
                    }
                }
            }
        }
    }
}
