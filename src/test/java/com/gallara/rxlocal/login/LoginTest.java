package com.gallara.rxlocal.login;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallara.rxlocal.AppTestBase;
import com.gallara.rxlocal.MainMenuActivity;

import org.junit.Test;

public class LoginTest extends AppTestBase {

    @Test
    public void logInAndCreatePinOpensTheMainMenu() throws Exception {
        Activity mainMenu = logIn();
        assertTrue(mainMenu instanceof MainMenuActivity);
    }
}
