package com.midalor.jemh.transport.slack;

/**
 * Slack refused a message (the webhook answered with a failure status).
 */
public class SlackException extends Exception
{
    public SlackException(String message)
    {
        super(message);
    }
}
