package com.privalia.outputdesklib;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The Desk tab against the desk stand-in: alice signs in to the messenger, then to the desk as operator. */
@RunWith(RobolectricTestRunner.class)
public class DeskTabTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    private Phone openDesk() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        phone.settle(300);
        phone.type("launcher_host", "127.0.0.1:" + port);
        phone.type("launcher_username", "alice");
        phone.type("launcher_password", "alice123");
        phone.click(phone.find("launcher_signin"));
        phone.settle(8000);
        phone.click(phone.findText("Desk"));
        phone.type("layout_desk_login_username", "alice");
        phone.type("layout_desk_login_password", "alice123");
        phone.click(phone.find("layout_desk_login_signin"));
        phone.settle(5000);
        return phone;
    }

    @Test
    public void signInListsTickets() throws Exception {
        Phone phone = openDesk();
        assertNotNull(phone.findText("Open (1)"));
        assertNotNull(phone.findText("Cannot sign in to the portal"));
        assertNotNull(phone.findText("Invoice 2291 shows the wrong amount"));
    }

    @Test
    public void openTicketShowsItsMessages() throws Exception {
        Phone phone = openDesk();
        phone.click(phone.findText("Cannot sign in to the portal"));
        phone.settle(3000);
        System.out.println(phone.screen());
        assertNotNull(phone.findText("Hello, since yesterday I cannot sign in to the portal."));
        assertNotNull(phone.findText("The account was locked after three wrong passwords."));
    }
}
