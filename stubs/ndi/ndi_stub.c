/* Stand-in for the NDI SDK (outside code that can't be had here). It announces nothing on the network:
 * a sender only keeps its name, and one line goes to stderr when a sender is created or destroyed. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "Processing.NDI.Lib.h"

struct NDIlib_send_instance_type {
    char *name;
};

static bool initialized;

bool NDIlib_initialize(void) {
    initialized = true;
    return true;
}

NDIlib_send_instance_t NDIlib_send_create(const NDIlib_send_create_t *p_create_settings) {
    if (!initialized || p_create_settings == NULL || p_create_settings->p_ndi_name == NULL) return NULL;
    NDIlib_send_instance_t sender = malloc(sizeof *sender);
    if (sender == NULL) return NULL;
    sender->name = strdup(p_create_settings->p_ndi_name);
    fprintf(stderr, "NDI stand-in: sender \"%s\" created\n", sender->name);
    return sender;
}

void NDIlib_send_destroy(NDIlib_send_instance_t p_instance) {
    if (p_instance == NULL) return;
    fprintf(stderr, "NDI stand-in: sender \"%s\" destroyed\n", p_instance->name);
    free(p_instance->name);
    free(p_instance);
}
