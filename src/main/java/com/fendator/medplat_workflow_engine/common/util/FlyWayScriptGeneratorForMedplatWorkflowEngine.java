/*
 * Declares an empty class with no fields or methods.
 */
package com.fendator.medplat_workflow_engine.common.util;

public class FlyWayScriptGeneratorForMedplatWorkflowEngine {
}
