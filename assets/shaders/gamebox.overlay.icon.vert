#include "gamebox.overlay.vert"
