package com.miui.tsmclient.model;

/**
 * Check promotion logic
 */
public interface ICheckPromotion {
    /**
     * @return true if the user has participated in the issue promotion
     */
    public boolean hasParticipateIssueProm();
}
