/*
 * Checks how server error codes become the user's message, using the Robolectric application
 * context for the strings. A known code maps to its text, and "999_3" carries its suffix in
 * brackets. An unknown code such as 777 is shown in parentheses before the advice to ask the
 * administrator.
 */
package com.velvalor.app.web;

import static org.junit.Assert.assertEquals;

import com.velvalor.app.PhoneApp;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class UnionServerErrorDataTest {

    @Test
    public void serverErrorCodesBecomeTheUsersMessage() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("The password is incorrect.", UnionServerErrorData.getServerErrorCode(context, "102"));
        assertEquals("Could not connect to the server.", UnionServerErrorData.getServerErrorCode(context, "999"));
        // The suffix after the underscore selects a different message than plain "999" and is
        // appended in brackets.
        assertEquals("Please ask your administrator.[3]", UnionServerErrorData.getServerErrorCode(context, "999_3"));
        assertEquals("Unknown error(777)\nPlease ask your administrator.",
                UnionServerErrorData.getServerErrorCode(context, "777"));
    }
}
