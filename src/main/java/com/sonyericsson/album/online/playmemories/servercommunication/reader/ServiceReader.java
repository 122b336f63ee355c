/*
 * Builds a ServiceInformation from a JSON service response read from a stream. The response is
 * deserialized into a GetServiceResponse, and its description, name and availability flag are
 * copied across. The guide URL and premium flag are read only when the service is reported
 * available.
 */
package com.sonyericsson.album.online.playmemories.servercommunication.reader;

import com.sonyericsson.album.online.playmemories.provider.syncer.ServiceInformation;
import com.sonyericsson.album.online.playmemories.servercommunication.servermodel.GetServiceResponse;

import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceReader implements ReadableService {
    /** Json deserializer */
    private final Deserializable mDeserializer;

    /** Constructor */
    public ServiceReader() {
        mDeserializer = new JsonDeserializer();
    }

    @Override
    public ServiceInformation read(InputStreamReader input) throws IOException {
        GetServiceResponse serviceResponse = mDeserializer.fromJson(input, GetServiceResponse.class);
        ServiceInformation serviceInfo = new ServiceInformation();
        serviceInfo.setDescription(serviceResponse.getDescription());
        serviceInfo.setServiceName(serviceResponse.getServiceName());
        serviceInfo.setIsAvailable(serviceResponse.getServiceAvailability().getIsAvailable());
        // The configuration object is consulted only on this branch, so the response for an
        // unavailable service need not carry one for this method to return. In that case the guide
        // URL and premium flag keep whatever ServiceInformation holds by default.
        if (serviceInfo.isAvailable()) {
            serviceInfo.setGuideUrl(serviceResponse.getServiceAvailability().getGuideUrl());
            serviceInfo.setIsPremium(serviceResponse.getServiceAvailability()
                    .getConfiguration().getPremium());
        }
        return serviceInfo;
    }
}
