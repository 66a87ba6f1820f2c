/*
 * Builds GuiState instances by reflection from a stored class, calling its public (AppState,
 * String) constructor. Any failure, including a class without that constructor, is printed and
 * yields null, so callers must check the returned value.
 */
package com.zalmerix.android.elsalin;

import java.lang.reflect.Constructor;

public class GuiStateConstructor
{
    private Class stateClass;
    private String name;

    public String getName() {
        return name;
    }

    public GuiState create(AppState appState, String instanceName)
    {
        GuiState state = null;
        try {
            Constructor<GuiState> constructor = stateClass.getConstructor
                    (new Class[]{AppState.class, String.class});

            state = constructor.newInstance(new Object[]{appState, instanceName});
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        return state;
    }

    public GuiStateConstructor(String name, Class stateClass)
    {
        this.name = name;
        this.stateClass = stateClass;
    }
}
