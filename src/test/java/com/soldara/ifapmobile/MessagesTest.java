/*
 * Runs the messages list and message detail screens against the backend test server. openMessages
 * waits until rows appear or the error view shows, and the tests then check titles, dates and row
 * colours. They also check that opening an unread message marks it read both in the list and on
 * the server. A user without messages sees the empty text, and an expired session leads to login.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.MessageDetailActivity;
import com.soldara.ifapmobile.activities.MessagesActivity;
import com.soldara.ifapmobile.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** Messages of the backend stand-in: ana has an unread one from 15 days ago and a read one; bruno has none. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends BackendTest {
    private static MessagesActivity openMessages() throws InterruptedException {
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = messages.findViewById(R.id.messagesListView);
        // Returns on either outcome, rows or the error view, and each test then asserts which one
        // it expects.
        waitFor(() -> list.getChildCount() > 0 || messages.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        return messages;
    }

    private static int background(View row) {
        // The row background has to be a ColorDrawable; any other drawable makes this cast throw.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void theListTellsUnreadFromRead() throws Exception {
        loggedIn();
        MessagesActivity messages = openMessages();
        ListView list = messages.findViewById(R.id.messagesListView);

        assertEquals(2, list.getAdapter().getCount());
        View unread = list.getChildAt(0);
        assertEquals("Candidatura recebida", ((TextView) unread.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(LocalDate.now().minusDays(15).toString(), ((TextView) unread.findViewById(R.id.dateTextView)).getText().toString());
        // The unread first row has the background_message_read colour and the read second row
        // white_background.
        assertEquals(messages.getColor(R.color.background_message_read), background(unread));
        assertEquals(messages.getColor(R.color.white_background), background(list.getChildAt(1)));
    }

    @Test
    public void anUnreadMessageOpensAndIsReadOnTheServer() throws Exception {
        loggedIn();
        MessagesActivity messages = openMessages();
        ListView list = messages.findViewById(R.id.messagesListView);
        // Clicks the first row by position, which the screen answers by starting the detail
        // screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), open.getComponent().getClassName());

        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, open).setup().get();
        TextView title = detail.findViewById(R.id.titleTextView);
        ImageView header = detail.findViewById(R.id.headerImageView);
        // Both the title and the header image arrive after loading, so both are waited for.
        waitFor(() -> title.length() > 0 && header.getDrawable() != null);
        assertEquals("Candidatura recebida", title.getText().toString());
        assertEquals(LocalDate.now().minusDays(15).toString(), ((TextView) detail.findViewById(R.id.dateTextView)).getText().toString());
        assertEquals("A sua candidatura foi recebida.", ((TextView) detail.findViewById(R.id.descriptionTextView)).getText().toString());
        assertNotNull(header.getDrawable());

        detail.findViewById(R.id.message_detail_back).performClick();
        assertTrue(detail.isFinishing());
        // Back on the list, which is still open, the opened row now has the read row's white
        // background.
        assertEquals(messages.getColor(R.color.white_background), background(list.getChildAt(0)));
        // A fresh messages screen reloads from the server, and its first item is now marked read.
        ListView fromServer = openMessages().findViewById(R.id.messagesListView);
        assertTrue(((Message) fromServer.getAdapter().getItem(0)).isReaded());
    }

    @Test
    public void aUserWithoutMessagesSeesTheEmptyText() throws Exception {
        // Logs in as the user with no messages instead of using loggedIn, and waits for the login
        // screen to finish first.
        LoginActivity login = login("bruno", "palavra");
        waitFor(login::isFinishing);
        MessagesActivity messages = openMessages();
        assertEquals("Sem mensagens", ((TextView) messages.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void anExpiredSessionLeadsToLogin() throws Exception {
        loggedIn();
        backend.expireSessions();
        MessagesActivity messages = openMessages();
        waitFor(() -> sessionExpiredDialog() != null);
        sessionExpiredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }
}
