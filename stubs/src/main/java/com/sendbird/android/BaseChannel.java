// Stand-in for the chat SDK's channel base class.
package com.sendbird.android;

public abstract class BaseChannel {
}
