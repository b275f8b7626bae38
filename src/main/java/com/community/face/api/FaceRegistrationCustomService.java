/*
 * An abstract MicroService that the registry can find by this type; each subclass answers
 * isSupported.
 */
package com.community.face.api;

import com.calverex.smart.api.service.MicroService;

public abstract class FaceRegistrationCustomService extends MicroService {

    public abstract boolean isSupported();
}
