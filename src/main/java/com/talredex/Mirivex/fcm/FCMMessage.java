package com.talredex.Mirivex.fcm;

import com.talredex.Mirivex.GCM.Model.GCMMessage;

/** A push message arriving through FCM; the same fields as a GCM one. */
public class FCMMessage extends GCMMessage {
}
