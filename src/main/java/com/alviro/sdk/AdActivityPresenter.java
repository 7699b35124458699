/*
 * Launches AdActivity with a command and listens for its progress broadcasts, passing each one to
 * a Listener together with the reason sent back as the parameter. Each presenter draws a random
 * token at construction and writes it into every launch intent. Broadcasts carrying any other
 * token are ignored, so several presenters in one app each see only their own activities. The
 * receiver is registered on each show and unregistered when the count of presented minus dismissed
 * screens drops back to zero.
 */
package com.alviro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.security.SecureRandom;

class AdActivityPresenter {

    /**
     * Shared by every presenter and used only to draw tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int communicationToken = createCommunicationToken();

    private Context context;
    private BroadcastReceiver broadcastReceiver;
    private IntentFilter broadcastReceiverIntentFilter;
    /**
     * Number of screens presented and not yet dismissed. It rises on each present broadcast and
     * falls on each dismiss.
     */
    private int screenDepth;

    private Listener listener;

    public AdActivityPresenter(final Context context) {
        this.context = context;
        broadcastReceiver = createBroadcastReceiver();
        broadcastReceiverIntentFilter = createBroadcastReceiverIntentFilter();
    }

    /**
     * The caller's parameters go in first, so the command id, token and reason written after them
     * replace any keys of the same name. The receiver is registered before the activity starts so
     * the present broadcast sent from onCreate is not missed.
     */
    public void show(final int command, final Bundle parameters,
            final AdCreativeView.Listener.Reason reason) {
        context.registerReceiver(broadcastReceiver, broadcastReceiverIntentFilter);
        final Intent intent = new Intent(context, AdActivity.class);
        intent.putExtras(parameters);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMAND_ID, command);
        intent.putExtra(AdActivity.INTENT_EXTRA_COMMUNICATION_TOKEN, getCommunicationToken());
        intent.putExtra(AdActivity.INTENT_EXTRA_REASON, reason.toString());
        Utils.startActivity(context, intent);
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final int communicationToken = intent.getIntExtra(
                        AdActivity.ACTION_EXTRA_COMMUNICATION_TOKEN, -1);
                // Broadcasts from activities launched by another presenter carry another token and
                // fall through untouched.
                if (communicationToken == getCommunicationToken()) {
                    final String action = intent.getAction();
                    if (action.equals(AdActivity.ACTION_NOTIFY_PRESENT_SCREEN)) {
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason;
                            reason = AdCreativeView.Listener.Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_EXTRA_PARAMETER));
                            listener.onPresentScreen(AdActivityPresenter.this, reason);
                        }
                        // Counted even when no listener is set, so dismiss broadcasts still
                        // balance against it.
                        screenDepth++;
                    } else if (action.equals(AdActivity.ACTION_NOTIFY_REFRESH_SCREEN)) {
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason;
                            reason = AdCreativeView.Listener.Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_EXTRA_PARAMETER));
                            listener.onRefreshScreen(AdActivityPresenter.this, reason);
                        }
                    } else if (action.equals(AdActivity.ACTION_NOTIFY_DISMISS_SCREEN)) {
                        // Example: present then dismiss takes the depth 0→1→0 and unregisters.
                        // With two screens presented, the first dismiss leaves 1 and the receiver
                        // stays registered. Unregistering happens before the listener runs.
                        screenDepth--;
                        if (screenDepth == 0) {
                            context.unregisterReceiver(broadcastReceiver);
                        }
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason;
                            reason = AdCreativeView.Listener.Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_EXTRA_PARAMETER));
                            listener.onDismissScreen(AdActivityPresenter.this, reason);
                        }
                    } else if (action.equals(AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION)) {
                        if (listener != null) {
                            AdCreativeView.Listener.Reason reason;
                            reason = AdCreativeView.Listener.Reason.valueOf(intent
                                    .getStringExtra(AdActivity.ACTION_EXTRA_PARAMETER));
                            listener.onLeaveApplication(AdActivityPresenter.this, reason);
                        }
                    }
                }
            }
        };
    }

    private IntentFilter createBroadcastReceiverIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AdActivity.ACTION_NOTIFY_PRESENT_SCREEN);
        intentFilter.addAction(AdActivity.ACTION_NOTIFY_REFRESH_SCREEN);
        intentFilter.addAction(AdActivity.ACTION_NOTIFY_DISMISS_SCREEN);
        intentFilter.addAction(AdActivity.ACTION_NOTIFY_LEAVE_APPLICATION);
        return intentFilter;
    }

    private int getCommunicationToken() {
        return communicationToken;
    }

    /**
     * Redraws while the value equals COMMUNICATION_TOKEN_INVALID, because AdActivity sends no
     * broadcast for that value.
     */
    private static int createCommunicationToken() {
        int token;
        do {
            token = RANDOM.nextInt();
        } while (token == AdActivity.COMMUNICATION_TOKEN_INVALID);
        return token;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * One callback per broadcast action, each called from onReceive. None fires while no listener
     * is set, though present and dismiss still move screenDepth.
     */
    public interface Listener {

        public void onPresentScreen(AdActivityPresenter sender,
                AdCreativeView.Listener.Reason reason);

        public void onDismissScreen(AdActivityPresenter sender,
                AdCreativeView.Listener.Reason reason);

        public void onRefreshScreen(AdActivityPresenter sender,
                AdCreativeView.Listener.Reason reason);

        public void onLeaveApplication(AdActivityPresenter sender,
                AdCreativeView.Listener.Reason reason);

    }

}
