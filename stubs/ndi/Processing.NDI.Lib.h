/* Stand-in for the NDI SDK's header (the SDK is outside code that can't be had here): only the types and
 * calls that src/main/cpp/emajen_ndi.c uses. ndi_stub.c implements them without any network. */
#ifndef PROCESSING_NDI_LIB_H
#define PROCESSING_NDI_LIB_H

#include <stdbool.h>

typedef struct NDIlib_send_create_t {
    const char *p_ndi_name;
    const char *p_groups;
    bool clock_video;
    bool clock_audio;
} NDIlib_send_create_t;

typedef struct NDIlib_send_instance_type *NDIlib_send_instance_t;

bool NDIlib_initialize(void);
NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings);
void NDIlib_send_destroy(NDIlib_send_instance_t p_instance);

#endif
