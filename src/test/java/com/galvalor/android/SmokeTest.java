package com.galvalor.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends ScreenTest {
    @Test public void loginOpens() {
        LoginActivity a = open(LoginActivity.class);
        System.out.println(texts(a));
        assertTrue(texts(a).contains("登录并开始学习"));
    }
}
