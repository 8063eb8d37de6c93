/*
 * An empty final class; IGotUService keeps one instance in mServiceStub.
 */
package com.pelvador.service;

public final class ServiceStub {}
