/*
 * Declares an empty controller class with no fields or methods.
 */
package com.galsalio.sdk.ui.profiles.controllers;

public class UserMainLoginFragmentController {
}
