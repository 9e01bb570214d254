/*
 * Runs one JSON command arriving on the LC interface and returns a JSON reply, so a failure comes
 * back as an error reply rather than being thrown. It takes the LC connection context from the
 * registry and marks it as awaiting an answer. It then checks apiVersion, caller and operation in
 * that order. Once all three pass, it hands the request, file accessor, registry and context to
 * the matching static handler. Any exception, validation failures included, is caught and turned
 * into an error reply tagged with the operation name known at that moment, and the pending-answer
 * flag is cleared on the normal path and, when a context exists, in the catch.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.file.DeleteCommand;
import com.telmerex.mobile.sdk.file.DeployCommand;
import com.telmerex.mobile.sdk.file.FileWriteHandler;
import com.telmerex.mobile.sdk.file.ReadCommand;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import org.json.JSONObject;

public class CommandHandler {

    private FileAccessor fileSystem;
    private InterfaceRegistry registry;

    public CommandHandler(FileAccessor fileSystem, InterfaceRegistry registry) {
        this.fileSystem = fileSystem;
        this.registry = registry;
    }

    public JSONObject execute(final JSONObject json) {
        JSONObject response;
        // This label appears in the error reply when the failure comes before the operation field
        // is read, e.g. when the registry has no LC context.
        String operation = "Unknown Operation";
        ConnectionContext connection = registry.getContext(PluginInterfaceSource.LC);

        try {
            if (connection == null) {
                throw new OperationException(ResultCode.GENERAL_ERROR, "No context found");
            }
            // This is set before any check, so a validation failure still goes through the catch,
            // which clears it again.
            connection.setPendingAnswer(true);
            operation = json.optString("operation", "EMPTY");
            String caller = json.optString("caller");
            // Long.MAX_VALUE marks an apiVersion that is missing or cannot be read as a number,
            // since optLong falls back to it.
            long apiVersion = json.optLong("apiVersion", Long.MAX_VALUE);

            if (apiVersion == Long.MAX_VALUE) {
                throw new OperationException(ResultCode.WRONG_API_VERSION, registry.getSdkVersion());
            }

            // Only API version 3 is accepted; both a missing and a wrong version carry the
            // SDK version as detail.
            if (apiVersion != 3L) {
                throw new OperationException(ResultCode.WRONG_API_VERSION, registry.getSdkVersion());
            }

            // Only the exact enum name LC passes; SDK or any other text is rejected.
            if (caller == null || (!caller.equals(CallerType.LC.name()))) {
                throw new OperationException(ResultCode.INVALID_PARAMETER, "Invalid Caller");
            }

            // The operation is renamed before throwing, so the error reply reports LC_UNKNOWN
            // instead of EMPTY.
            if (operation == null || operation.equals("EMPTY")) {
                operation = "LC_UNKNOWN";
                throw new OperationException(ResultCode.INVALID_PARAMETER, "Invalid Operation");
            }

            switch (operation) {
                case "LC_WRITE":
                    response = FileWriteHandler.writeFile(json, fileSystem, registry, connection);
                    break;
                case "LC_DEPLOY_2":
                    response = DeployCommand.deploy(json, fileSystem, registry, connection);
                    break;
                case "LC_DELETE_2":
                    response = DeleteCommand.delete(json, fileSystem, registry, connection);
                    break;
                case "LC_READ_2":
                    response = ReadCommand.read(json, fileSystem, registry, connection);
                    break;
                default:
                    // An unrecognised name becomes an error reply without throwing, so the flag is
                    // still cleared by the normal path below.
                    response = JsonResponse.buildError(operation, new OperationException(ResultCode.UNKNOWN_OPERATION, operation));
                    break;
            }
            // This is reached only when the handler returns; a throw from a handler goes to the
            // catch instead.
            connection.setPendingAnswer(false);
        } catch (Exception e) {
            if (connection != null) {
                connection.setPendingAnswer(false);
            }
            // The reply uses whatever operation value was set when the exception arose.
            response = JsonResponse.buildError(operation, e);
        }

        return response;
    }
}
