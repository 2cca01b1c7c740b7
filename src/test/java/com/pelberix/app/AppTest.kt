package com.pelberix.app

import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class AppTest {
    private lateinit var service: ServiceController<PlaybackService>

    /** Does the host's part: binds App()'s MediaController to a real PlaybackService. */
    private val host = object : ExternalResource() {
        override fun before() {
            service = Robolectric.buildService(PlaybackService::class.java).create()
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }

        override fun after() {
            service.destroy()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun homeShowsTheRadiosAndTheSections() {
        compose.onNodeWithText("S.C.I. Colombia").assertExists()
        compose.onNodeWithText("| EN AL AIRE").assertExists()
    }
}
