package com.teltevio.talsalin.libstonepass_sdk.uaf;

/** Names the log tag of the UAF authenticators. */
public class UafLog {
}
