/*
 * An empty class that declares no fields or methods and implements no interface.
 */
package com.tellafen.mail.server.request;

public class GetAuditStateRequest {
}
