package com.j2.fax.rest.models.response;

/**
 * Reply of setAllowMarketingEmails. No caller in the tree reads its content.
 */
public class SetAllowMarketingEmailsResponse {
}
