/*
 * Maps each updatable manager kind to its shared instance; a constant with no case in getManager
 * reaches the RuntimeException when called.
 */
package se.prirevo.engine.prirevo;

import se.prirevo.engine.utils.calendar.CalendarEventManager;

public enum UpdatableManagerType {

    CALENDAR;

    public Initializable getManager() {
        switch (this) {
            case CALENDAR:
                return CalendarEventManager.getInstance();
        }
        throw new RuntimeException(this + " is not checked in method");
    }
}
