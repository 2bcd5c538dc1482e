package com568e.portal568play.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends SdkTest {
    @Test
    public void loginFormLogsInWithNameAndPassword() {
        portal.addAccount("alice", "secret1");
        Activity game = startGame();
        SDK568Play.login(game, loginCallback());
        SDK568PlayActivity form = next();
        ((EditText) form.findViewById(R.id.sdk568_txt_username)).setText("alice");
        ((EditText) form.findViewById(R.id.sdk568_txt_password)).setText("secret1");
        form.game3Login(null);
        await(() -> !answers.isEmpty());
        assertEquals("login " + portal.account("alice").id + "@568e alice", answers.get(0));
        assertTrue(form.isFinishing());
    }
}
