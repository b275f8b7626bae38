package com.calverex.smart.api.service;

/**
 * Base of every micro service that modules expose to each other.
 */
public abstract class MicroService {
}
