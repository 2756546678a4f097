/*
 * Subscription contract pairing each message kind (client, user, public, position) with subscribe
 * and unsubscribe calls taking a MessageReceiver; public messages can also have their selector
 * replaced by a set of currency pair strings.
 */
package com.db.tradingplus.comms;

public interface DeprecatedMessageSubscriber {
    void subscribeForClientMessages(MessageReceiver messageReceiver);
    void unsubscribeFromClientMessages(MessageReceiver messageReceiver);

    void subscribeForUserMessages(MessageReceiver messageReceiver);
    void unsubscribeFromUserMessages(MessageReceiver messageReceiver);

    void subscribeForPublicMessages(MessageReceiver messageReceiver);
    void unsubscribeFromPublicMessages(MessageReceiver messageReceiver);

    void subscribeForPosition(MessageReceiver positionReceiver);
    void unsubscribeFromPosition(MessageReceiver positionReceiver);

    void changeSelectorForPublicMessages(String[] ccyPairStrings);
}
