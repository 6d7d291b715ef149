/*
 * Declares an empty class with no fields or methods.
 */
package com.pelnonix.society.societyserviceprovider;

class GateLogUpdateResponse {
}
