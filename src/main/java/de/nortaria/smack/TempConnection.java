package de.nortaria.smack;

import org.jivesoftware.smack.TempExchange;

/**
 * A one-shot request over a fresh XMPPConnection, used without logging in (forgot password).
 * Set it as the connection's tempConnection before connect(): the connection sends
 * getTempAttributeMessage() to the server and hands the server's answer to
 * setResponseTempAttributeMessage(String), then closes. Both strings use NUL as separator.
 */
public interface TempConnection extends TempExchange {

    /** The request, e.g. "FORGOTPASSW" NUL step NUL e-mail [NUL code [NUL new password]]. */
    @Override
    String getTempAttributeMessage();

    /** The answer, e.g. "FORGOTPASSW" NUL step NUL "1", or ... NUL "0" NUL error text. */
    @Override
    void setResponseTempAttributeMessage(String response);
}
