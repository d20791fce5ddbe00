/*
 * Lua-callable function that passes its Lua state to the loader's shared setter under key
 * "consumable", with last argument 3.
 */
package plugin.obbelia;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

class ConsumableFunction implements JavaFunction{
    final LuaLoader loader;
    
    ConsumableFunction (LuaLoader plugin) {
      loader = plugin;
    }
    
    @Override
    public int invoke(LuaState L) {
        return loader.setOptionalValue(L, "consumable", 3);
    }

}
