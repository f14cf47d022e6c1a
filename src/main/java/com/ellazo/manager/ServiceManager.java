package com.ellazo.manager;

/**
 * The app's service side, handed to AccountManager.setStatus.
 */
public class ServiceManager {

    static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }
}
