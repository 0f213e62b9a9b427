/*
 * An empty final class with no fields, methods or behavior defined.
 */
package com.zalteria.sdk.android.internal.service;

public final class ServiceStubB {
}
