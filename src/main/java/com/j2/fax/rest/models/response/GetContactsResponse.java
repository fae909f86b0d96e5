package com.j2.fax.rest.models.response;

/**
 * Reply of myaccount/addressBook/listPage. No caller in the tree reads its content yet.
 */
public class GetContactsResponse {
}
