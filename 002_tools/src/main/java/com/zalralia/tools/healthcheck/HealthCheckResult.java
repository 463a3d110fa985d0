/*
 * Immutable value that pairs a two-state status with a message and an optional exception. The
 * constructor is private, so results come only from the factories, and healthy results never carry
 * an exception.
 */
package com.zalralia.tools.healthcheck;

/**
 * Outcome of one health check or healing attempt.
 */
public final class HealthCheckResult {

    public enum Status {
        HEALTHY,
        UNHEALTHY
    }

    private final Status status;
    private final String message;
    private final Exception exception;

    private HealthCheckResult(Status status, String message, Exception exception) {
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    public static HealthCheckResult healthy(String message) {
        return new HealthCheckResult(Status.HEALTHY, message, null);
    }

    public static HealthCheckResult unhealthy(String message) {
        return new HealthCheckResult(Status.UNHEALTHY, message, null);
    }

    public static HealthCheckResult unhealthy(String message, Exception exception) {
        return new HealthCheckResult(Status.UNHEALTHY, message, exception);
    }

    /**
     * The factories never pass a null status, so exactly one of isHealthy and isUnhealthy is true.
     */
    public boolean isHealthy() {
        return status == Status.HEALTHY;
    }

    public boolean isUnhealthy() {
        return status == Status.UNHEALTHY;
    }

    /**
     * The message, followed by the cause when the result carries one.
     */
    public String getMessage() {
        // unhealthy("restart failed", new IOException("closed")) gives "restart failed:
        // java.io.IOException: closed", using the exception's toString.
        return exception == null ? message : message + ": " + exception;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "HealthCheckResult{status=" + status + ", message=" + getMessage() + "}";
    }
}
