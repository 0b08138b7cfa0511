package com.teltetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;

/**
 * The start: the launcher from a first run through Whatsnew, Welcome and Login to Nav with its
 * three pages, then a second start that Welcome logs in by itself. With -Dstubs.running=true it
 * runs against the stand-ins started by hand (README, "Start").
 */
public class AppStartTest extends AppHost {

	@Test
	public void launcherLogsInAndOpensNavThenWelcomeLogsInByItself() {
		Activity whatsnew = launch();
		System.out.println("start: " + whatsnew.getClass().getSimpleName());
		assertTrue(whatsnew.findViewById(R.id.whatsnew_viewpager) != null);
		((Whatsnew) whatsnew).startbutton(null);
		Login login = followTo(Login.class);
		System.out.println("start: Welcome -> Login");
		type(login, R.id.login_username, System.getProperty("start.user", "demo_user"));
		type(login, R.id.login_password, System.getProperty("start.password", "YOUR_PASSWORD"));
		click(login, R.id.login_btn);
		Nav nav = followTo(Nav.class);
		assertEquals(3, ((ViewPager) nav.findViewById(R.id.mTabPager)).getAdapter().getCount());
		assertTrue(page(nav, "message") instanceof NavMessage && page(nav, "service") instanceof NavService
				&& page(nav, "me") instanceof NavMe);
		System.out.println("start: Login -> Nav with its three pages");

		nav.finish();
		launch();
		followTo(Welcome.class);
		followTo(Nav.class);
		System.out.println("start: second launch, Welcome logged in by itself -> Nav");
	}
}
