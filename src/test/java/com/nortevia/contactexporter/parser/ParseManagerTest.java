/*
 * Feeds three response bodies to parseLatestApplicationResponse and reads the outcome back from
 * the shared ApplicationData singleton. An empty body must give ServerError, code 2 must give
 * NoLatestApplication with no latest-app data, and code 1 must give Success along with the parsed
 * fields.
 */
package com.nortevia.contactexporter.parser;

import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.LatestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {

    @Test
    public void answerCodesSetResponseCodeAndSuccessJoinsTheLatestAppFields() {
        ApplicationData appData = ApplicationData.getSharedInstance();

        // An empty body is not valid JSON and is expected to be reported as a server error.
        ParseManager.parseLatestApplicationResponse("", null);
        assertEquals(AppConstant.HTTPResponseCode.ServerError, appData.getResponseCode());

        ParseManager.parseLatestApplicationResponse("{\"code\":2}", null);
        assertEquals(AppConstant.HTTPResponseCode.NoLatestApplication, appData.getResponseCode());
        // With code 2, both the parsed object and the joined content string stay null.
        assertNull(appData.getLatestApplication());
        assertNull(appData.latestAppContent);

        ParseManager.parseLatestApplicationResponse("{\"code\":1,\"appType\":2,\"appImgUrl\":\"/img/a.png\","
                + "\"appPkgName\":\"com.example.other\",\"version\":\"1.7\"}", null);
        assertEquals(AppConstant.HTTPResponseCode.Success, appData.getResponseCode());
        // The joined string is the full image URL, the package name and the app type, separated by
        // "~". The relative image path gains a base URL ending in "/crossappad".
        assertEquals("http://apps.example/crossappad/img/a.png~com.example.other~2", appData.latestAppContent);
        assertEquals("1.7", appData.appVersionContent);
        LatestApplication app = appData.getLatestApplication();
        assertEquals("http://apps.example/crossappad/img/a.png", app.getAppImgUrl());
        assertEquals("com.example.other", app.getAppPakageName());
        // appType 2 from the JSON comes back as getType() == 2.
        assertEquals(2, app.getType());
    }
}
