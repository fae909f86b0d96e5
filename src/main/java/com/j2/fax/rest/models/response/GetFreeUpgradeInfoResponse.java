package com.j2.fax.rest.models.response;

/**
 * Reply of myaccount/mobile/getFreeUpgradeInfo. LoginFragment only stores it as Gson JSON
 * (UPGRADE_FREE_UPGRADE_INFO); no caller reads a field of it.
 */
public class GetFreeUpgradeInfoResponse {
}
