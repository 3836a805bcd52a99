// Stand-in for Brigadier: a command that could not be parsed or run, with the message the player sees.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
