package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.android.vending.billing.PlayStoreBilling;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.RawContact;
import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.tablet.RawShortMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the tablet's screens rest on: threads and unread counts in the inbox, and the message limit. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class InboxRulesTest {
	private LaunchActivity tablet;
	private RawMsgDb db;

	private void startTablet() {
		tablet = Launcher.start();
		Launcher.idle(200);
		db = TabletController.getRawMsgDb();
	}

	private void contact(String number, String name) {
		RawContact c = new RawContact(number);
		c.name = name;
		db.addContact(c);
	}

	private static RawShortMessage received(String key, String addr, boolean read, long t) {
		return new RawShortMessage(key, addr, "text " + key, false, false, read, t);
	}

	private ShortMessageThread thread(String name) {
		for (ShortMessageThread t : tablet.appState.inbox.threads)
			if (t.correspondent.name.equals(name))
				return t;
		throw new AssertionError("no thread for " + name);
	}

	@Test
	public void threadsAreGroupedByContactNameNewestFirst() {
		startTablet();
		contact("+15551230002", "Bob Jones");
		contact("+15551230003", "Bob Jones");
		contact("+15559870000", "+15559870000");
		db.addMessage(received("1", "+15551230002", true, 1000));
		db.addMessage(received("2", "+15559870000", true, 2000));
		db.addMessage(received("3", "+15551230003", true, 3000));
		tablet.createMessageData();

		assertEquals(2, tablet.appState.inbox.threadCount());
		assertEquals("Bob Jones", tablet.appState.inbox.threads[0].correspondent.name);
		assertEquals(2, thread("Bob Jones").messages.length);
		assertEquals(1, thread("+15559870000").messages.length);
	}

	@Test
	public void aNumberMergedIntoItsNamedThreadStaysThere() {
		startTablet();
		contact("+15551230001", "Ann Smith");
		contact("5551230001", "5551230001");
		db.addMessage(received("1", "+15551230001", true, 1000));
		db.addMessage(received("2", "5551230001", true, 2000));
		tablet.createMessageData();
		assertEquals(1, tablet.appState.inbox.threadCount());

		db.addMessage(received("3", "5551230001", true, 3000));
		assertEquals(1, tablet.appState.inbox.threadCount());
		assertEquals(3, thread("Ann Smith").messages.length);
	}

	@Test
	public void unreadCountFollowsReadsAndDeletesOfReceivedMessagesOnly() {
		startTablet();
		contact("+15551230001", "Ann Smith");
		db.addMessage(received("1", "+15551230001", false, 1000));
		db.addMessage(received("2", "+15551230001", false, 2000));
		db.addMessage(new RawShortMessage("3", "+15551230001", "mine", true, true, false, 3000));
		tablet.createMessageData();
		ShortMessageThread ann = thread("Ann Smith");
		assertTrue(ann.hasUnreadMessages);

		db.addMessage(received("1", "+15551230001", true, 1000));
		assertTrue(ann.hasUnreadMessages);
		RawShortMessage gone = received("2", "+15551230001", false, 2000);
		gone.deleted = true;
		db.addMessage(gone);
		assertFalse(ann.hasUnreadMessages);
		assertEquals(2, ann.messages.length);
	}

	@Test
	public void theLimitComesAfterTheAllowedTextsUnlessPaid() {
		startTablet();
		AppState as = tablet.appState;
		// The cohort is decided from the G+ id once it is known.
		as.prefsMgr.setPrefString("GPLUSID", "1234");
		assertTrue(CohortUtil.isPartOfCohort(as));
		CohortUtil.updateMsgsSent(as, CohortUtil.NUM_TEXTS_ALLOWED - 1);
		assertFalse(CohortUtil.displayNotice(as));
		CohortUtil.updateMsgsSent(as, 1);
		assertTrue(CohortUtil.displayNotice(as));

		// Unpaid, the store answers no; the user who has bought it is out of the limit.
		tablet.showBuyAdvFreeDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle(100);
		assertTrue(CohortUtil.displayNotice(as));
		PlayStoreBilling.recordPurchaseForTest(LaunchActivity.SKU_ADV_FREE_499);
		tablet.showBuyAdvFreeDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle(100);
		assertTrue(tablet.isAdvFree());
		assertFalse(CohortUtil.displayNotice(as));
	}
}
