/*
 * Registers the four UEBA model classes and the org.json JSONArray and JSONObject types with the
 * given Kryo instance, so they can be serialized through it, then logs that this module's
 * registration finished.
 */
package zml.lib.ueba.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import zml.lib.serialization.KryoRegistrar;
import zml.lib.ueba.model.UEBAEmaModel;
import zml.lib.ueba.model.UEBAMarkovChainModel;
import zml.lib.ueba.model.UEBARpcaCountModel;
import zml.lib.ueba.model.UEBARpcaTimeModel;

public class UEBASerializationRegister implements KryoRegistrar {

	@Override
	public void registerClasses(Kryo kryo) throws ClassNotFoundException {
		register(UEBAEmaModel.class, kryo);
		register(UEBARpcaCountModel.class, kryo);
		register(UEBARpcaTimeModel.class, kryo);
		register(UEBAMarkovChainModel.class, kryo);
		register(JSONArray.class, kryo);
		register(JSONObject.class, kryo);
		LOGGER.log(Level.INFO, "Kryo registration completed for module: {0}",
			UEBASerializationRegister.class.getName());

	}

}
