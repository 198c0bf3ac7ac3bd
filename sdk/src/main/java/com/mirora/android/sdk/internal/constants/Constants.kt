/*
 * Holds the fixed string names that the SDK uses as span attribute keys, plus a few plain values.
 * SpanAttributes holds keys written onto spans, such as the event type and severity that the
 * attribute checks read and the session fields that stampSessionState writes. The Http, Error and
 * CxRum groups hold keys for network data, error data and cx_rum.-prefixed data. Lookups match
 * these strings exactly, so renaming a value changes which attributes are found or written.
 */
package com.mirora.android.sdk.internal.constants

/**
 * Every member is a const val, so Kotlin inlines the string at each place it is used; a changed
 * value takes effect only in code that is recompiled.
 */
internal object Constants {
    /**
     * SUBSYSTEM, OS and PLATFORM are plain values, not attribute keys. PLATFORM here is the value
     * "mobile" and differs from the key CxRumAttributes.PLATFORM, so the nested name must be
     * qualified.
     */
    const val SUBSYSTEM = "cx_rum"
    const val OS = "Android"
    const val PLATFORM = "mobile"
    object SpanAttributes {
        const val LOG = "cx_log"
        const val LOG_DATA = "cx_log_data"
        const val SEVERITY = "severity"
        const val TIMESTAMP = "timestamp"
        /**
         * Key under which the event type string is stored; the is...Event checks in
         * AttributesExtensions compare the value found here with MiroraEventType values.
         */
        const val EVENT_CONTEXT_TYPE = "type"
        const val CURRENT_VIEW_CONTEXT = "current_view_context"
        const val LIFECYCLE_EVENT = "lifecycle_event"
        const val EVENT_VIEW_NAME = "event_view_name"
        /**
         * Key spellings mix underscores and hyphens, for example measurement versus
         * measurement-value, and must be kept character for character.
         */
        const val MEASUREMENT_NAME = "measurement"
        const val MEASUREMENT_VALUE = "measurement-value"
        const val USER_INTERACTION_TYPE = "user-interaction-type"
        const val USER_INTERACTION_TARGET_ID = "user-interaction-target-id"
        const val USER_INTERACTION_ELEMENT_CLASSES = "user-interaction-element-classes"
        const val USER_INTERACTION_DIRECTION = "user-interaction-direction"
        const val USER_INTERACTION_INNER_TEXT = "user-interaction-inner-text"
        const val USER_INTERACTION_TARGET_ELEMENT = "user-interaction-target-element"
        const val USER_INTERACTION_COORD_X = "user-interaction-x"
        const val USER_INTERACTION_COORD_Y = "user-interaction-y"
        const val SCREENSHOT_CONTEXT = "screenshot_context"
        const val TRACE_ID = "trace_id"
        const val SPAN_ID = "span_id"
        const val CUSTOM_LABELS = "custom_labels"
        const val INTERNAL_EVENT_TYPE = "internal_event_type"
        const val INTERNAL_EVENT_DATA = "internal_event_data"
        const val MOBILE_VITALS_AGGREGATION = "mobile_vitals_aggregation"
        const val MOBILE_VITALS_ONE_SHOT = "mobile_vitals_one_shot"
        const val AUTO_ATTACHED = "auto_attached"
        /**
         * These three keys are the ones stampSessionState writes. IS_SESSION_SAMPLED_IN here is
         * the short key and differs from CxRumAttributes.SessionContext.IS_SESSION_SAMPLED_IN.
         */
        const val SESSION_ID = "session_id"
        const val SESSION_CREATION_TIME = "session_creation_time"
        const val IS_SESSION_SAMPLED_IN = "is_session_sampled_in"
        const val VIEW_NUMBER = "view_number"
    }

    /**
     * Dotted keys such as http.method and net.peer.name follow OpenTelemetry's naming style, while
     * the header, payload, duration and error keys are short unprefixed names.
     */
    object HttpSpanAttributes {
        const val NETWORK_REQUEST_HEADERS = "request_headers"
        const val NETWORK_RESPONSE_HEADERS = "response_headers"
        const val NETWORK_REQUEST_PAYLOAD = "request_payload"
        const val NETWORK_RESPONSE_PAYLOAD = "response_payload"
        const val METHOD = "http.method"
        const val STATUS_CODE = "http.status_code"
        const val URL = "http.url"
        const val SCHEMA = "http.scheme"
        const val RESPONSE_CONTENT_LENGTH = "http.response.body.size"
        const val FRAGMENTS = "http.target"
        const val HOST = "net.peer.name"
        const val STATUS_TEXT = "status_text"
        const val DURATION = "duration"
        const val NETWORK_ERROR_MESSAGE = "error-message"
    }

    object ErrorSpanAttributes {
        const val ERROR_TYPE = "error.type"
        const val ERROR_STACK = "error.stack"
        const val ERROR_MESSAGE = "error.message"
        const val IS_CRASH = "error.is_crash"
        const val STACK_TRACE_TYPE = "error.stack_trace_type"
        const val ARCH = "error.arch"
        const val BUILD_ID = "error.build_id"
        /**
         * The key value is error.data even though the constant is named CUSTOM_ATTRIBUTES.
         */
        const val CUSTOM_ATTRIBUTES = "error.data"
    }

    /**
     * Each nested object's keys start with cx_rum. followed by that group's snake_case segment, as
     * in cx_rum.session_context.user_id.
     */
    object CxRumAttributes {
        const val ENVIRONMENT = "cx_rum.environment"
        const val PLATFORM = "cx_rum.platform"
        const val LABELS = "cx_rum.labels"

        object SessionContext {
            const val SESSION_ID = "cx_rum.session_context.session_id"
            const val USER_ID = "cx_rum.session_context.user_id"
            const val USER_NAME = "cx_rum.session_context.user_name"
            const val USER_EMAIL = "cx_rum.session_context.user_email"
            const val OS = "cx_rum.session_context.os"
            /**
             * OS_VERSION, HAS_RECORDING and IS_SESSION_SAMPLED_IN end in camelCase segments,
             * unlike their neighbours, and must be kept as written.
             */
            const val OS_VERSION = "cx_rum.session_context.osVersion"
            const val DEVICE = "cx_rum.session_context.device"
            const val USER_AGENT = "cx_rum.session_context.user_agent"
            const val SESSION_CREATION_DATE = "cx_rum.session_context.session_creation_date"
            const val HAS_RECORDING = "cx_rum.session_context.hasRecording"
            const val IS_SESSION_SAMPLED_IN = "cx_rum.session_context.isSessionSampledIn"
        }

        object MobileSdk {
            const val VERSION = "cx_rum.mobile_sdk.version"
        }

        object VersionMetadata {
            const val APP_NAME = "cx_rum.version_metadata.app_name"
            const val APP_VERSION = "cx_rum.version_metadata.app_version"
        }

        object EventContext {
            const val TYPE = "cx_rum.event_context.type"
            const val SEVERITY = "cx_rum.event_context.severity"
            const val SOURCE = "cx_rum.event_context.source"
        }

        object NetworkRequestContext {
            const val URL = "cx_rum.network_request_context.url"
            const val METHOD = "cx_rum.network_request_context.method"
            const val STATUS_CODE = "cx_rum.network_request_context.status_code"
            const val STATUS_TEXT = "cx_rum.network_request_context.status_text"
            const val FRAGMENTS = "cx_rum.network_request_context.fragments"
        }

        object PageContext {
            const val PAGE_URL = "cx_rum.page_context.page_url"
            const val PAGE_FRAGMENTS = "cx_rum.page_context.page_fragments"
        }

        object ErrorContext {
            const val ERROR_MESSAGE = "cx_rum.error_context.error_message"
            const val ERROR_TYPE = "cx_rum.error_context.error_type"
        }
    }

}
