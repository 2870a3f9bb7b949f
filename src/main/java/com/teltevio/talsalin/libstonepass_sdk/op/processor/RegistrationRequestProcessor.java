/*
 * Builds the registration response for one request. A fresh RegAssertionBuilder is made from the
 * key pair and executor; setAppId runs first, then setAssertions asks the builder for assertions
 * over the request's final challenge, the given data and the username, and takes the assertion
 * scheme from the executor.
 */
package com.teltevio.talsalin.libstonepass_sdk.op.processor;

import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterOut;
import com.teltevio.talsalin.libstonepass_sdk.uaf.AsyncExecutor;

import java.security.KeyPair;

public class RegistrationRequestProcessor {
    private void setAppId(RegisterIn request, RegisterOut response) {
    }

    /**
     * The scheme is assigned only after getAssertions returns, so if it throws, both fields stay
     * unset; the exception is printed rather than rethrown, and the response is still returned.
     */
    private void setAssertions(RegisterOut response, RegAssertionBuilder builder, String finalChallenge, byte[] data, String username, String assertionScheme) {
        try {
            response.assertion = builder.getAssertions(finalChallenge, data, username);
            response.assertionScheme = assertionScheme;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public RegisterOut processRequest(RegisterIn request, KeyPair keyPair, byte[] data, AsyncExecutor executor) {
        RegisterOut response = new RegisterOut();
        RegAssertionBuilder builder = new RegAssertionBuilder(keyPair, executor);
        this.setAppId(request, response);
        this.setAssertions(response, builder, request.finalChallenge, data, request.username, executor.getAssertionScheme());
        return response;
    }
}
