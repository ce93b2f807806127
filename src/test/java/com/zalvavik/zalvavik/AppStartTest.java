package com.zalvavik.zalvavik;

import static org.junit.Assert.assertEquals;

import com.zalvavik.zalvavik.module.onboarding.activity.LoginActivity;
import com.zalvavik.zalvavik.module.onboarding.activity.SplashActivity;

import host.Host;
import host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class AppStartTest {
    @Test
    public void splashWithoutSessionOpensLoginAfterItsDelay() throws Exception {
        // A fresh application: drop the keeper an earlier test class cached (it may hold a session).
        BackendTest.resetKeeper();
        // A new Host, so launch starts the app from the splash.
        Host host = new Host();
        assertEquals(SplashActivity.class, host.launch().getClass());
        // After 1.5 s the splash is still up; after a further 1 s login has replaced it. Its delay
        // therefore ends between the two.
        assertEquals(SplashActivity.class, host.settle(1500).getClass());
        assertEquals(LoginActivity.class, host.settle(1000).getClass());
    }
}
