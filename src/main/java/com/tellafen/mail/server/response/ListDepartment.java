package com.tellafen.mail.server.response;

/**
 * A department of the unit. ListDepartmentReponse never fills its list, so no field is read.
 */
public class ListDepartment {
}
