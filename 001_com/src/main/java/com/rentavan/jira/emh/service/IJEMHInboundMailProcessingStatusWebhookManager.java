package com.rentavan.jira.emh.service;

/**
 * Defines the service for performing operations around the processing status
 * webhooks.
 * 
 */
public interface IJEMHInboundMailProcessingStatusWebhookManager {

    /**
     * Prefix text; ends with a space so the webhook detail can follow directly.
     */
    String PROCESSING_STATUS_WEBHOOK = "Processing Status Webhook: ";

    /**
     * The two outcomes a processing status webhook call can have.
     */
    public enum WebhookOutcome {
        SUCCESSFUL, FAILED;
    };

    void sendInboundProcessingStatusWebhooks(ProfileProcessingResult result,
                                             String profileKey);

}
