/*
 * Robolectric tests that run the app's SocketService against a Drone started fresh for each test,
 * and check two things: that command replies come back as local broadcasts on the right actions,
 * and that link changes are posted on the default EventBus. setUp starts the drone and then
 * registers this object, so onEvent collects each posted message text into mEvents. tearDown
 * undoes both. The service comes from SocketService.getInstance(), and each test calls setContext
 * on it before it sends anything or waits.
 */
package com.app.funsnap;

import static com.app.funsnap.LinkTests.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.app.funsnap.adapter.EventBusMessage;
import com.app.funsnap.network.SocketService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import drone.Drone;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private Drone mDrone;
    private final List<String> mEvents = new ArrayList<>();
    private final List<String> mReplies = new ArrayList<>();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SocketService mSocketService = SocketService.getInstance();

    @Subscribe
    public void onEvent(EventBusMessage message) {
        mEvents.add(message.message);
    }

    @Before
    public void setUp() throws Exception {
        mDrone = LinkTests.startDrone(70);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this the default bus would keep this test object as a subscriber after the test
        // ends, and later posts would land in a stale list.
        EventBus.getDefault().unregister(this);
        LinkTests.stopDrone(mDrone);
    }

    @Test
    public void eachReplyReachesTheActionOfItsPrefix() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Replies on any action outside these four are never recorded, so an assert below fails if
        // a reply goes to the wrong screen.
        for (String action : new String[]{"ACTION_SETTING_ACTIVITY", "ACTION_WIFI_SETTING_ACTIVITY",
                "ACTION_CALIBRATION_ACTIVITY", "ACTION_VIDEO_PLAYER_ACTIVITY"}) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each reply is stored as the action, a space, and the "msg" extra, which is the
                // form the contains and startsWith checks expect.
                mReplies.add(intent.getAction() + " " + intent.getStringExtra("msg"));
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
        mSocketService.setContext(mContext);
        mSocketService.sendMsg("CMD_GET_SERIAL_NUM", false);
        mSocketService.sendMsg("CMD_GETWIFICHANNEL", false);
        mSocketService.sendMsg("CMD_FLYCTL_ADJUST_START", false);
        mSocketService.sendMsg("CMD_GET_FLYCTL_CODE_STATE", false);

        // Four commands are sent, but the wait is for five entries: per its label, the fifth is
        // the client count reply. Because the check is at least five, an extra reply does not hold
        // the test up.
        waitFor("four replies and the client count", () -> mReplies.size() >= 5);
        assertTrue(mReplies.toString(), mReplies.contains("ACTION_SETTING_ACTIVITY SERIAL_NUM=" + mDrone.serial + ";"));
        // Only the prefix is checked, because the mode and channel digits come from the drone's
        // own state.
        assertTrue(mReplies.toString(), mReplies.stream().anyMatch(r -> r.startsWith("ACTION_WIFI_SETTING_ACTIVITY WIFIMODE")));
        assertTrue(mReplies.toString(), mReplies.contains("ACTION_CALIBRATION_ACTIVITY CMD_ACK_FLYCTL_ADJUST_START"));
        assertTrue(mReplies.toString(), mReplies.stream().anyMatch(r -> r.startsWith("ACTION_VIDEO_PLAYER_ACTIVITY CMD_GET_ACK_FLYCTL_CODE_")));
        assertTrue(mEvents.toString(), mEvents.contains("connect8888"));
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }

    @Test
    public void aLostLinkIsReopenedByTheNextSend() throws Exception {
        // No command is sent before this wait, so the test relies on setContext alone leading to
        // the connect8888 event.
        mSocketService.setContext(mContext);
        waitFor("the link", () -> mEvents.contains("connect8888"));
        mDrone.stop();
        // Stopping the drone closes its sockets. The test then waits until the service's public
        // mReadDone flag shows the read side is gone.
        waitFor("the link lost", () -> !mSocketService.mReadDone);

        mSocketService.sendMsg("CMD_GET_SERIAL_NUM", false);
        // With no drone listening, the next send cannot connect, and the service posts
        // connectTimeOut8888.
        waitFor("connect failure", () -> mEvents.contains("connectTimeOut8888"));

        // The field is replaced, so tearDown stops this second drone and not the one already
        // stopped.
        mDrone = LinkTests.startDrone(70);
        // With two live clients, the drone's client count reply changes, and the service is
        // expected to post connectmore.
        mDrone.liveClients = 2;
        mSocketService.sendMsg("CMD_GET_SERIAL_NUM", false);
        // The command showing up in the new drone's log proves that the send opened a new link,
        // and did not just fail again.
        waitFor("the command on a new link", () -> mDrone.commands.contains("CMD_GET_SERIAL_NUM"));
        waitFor("two clients", () -> mEvents.contains("connectmore"));
    }
}
