/*
 * Declares the class ModuleCore, which has no fields or methods.
 */
package com.lanteza.wms.module;

public class ModuleCore
{
}
